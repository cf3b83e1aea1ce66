/*
 * Callback that takes one value and returns nothing, as Connectivity uses to hand back its result.
 */
package net.zenvevik.core.functions;

public interface Action1<T> {

	void run(T value);
}
