/*
 * Carries no data; EventBus subscribers react to its type alone when a Facebook connection fails.
 */
package net.zenvevik.cokeconnections.events;

public class OnConnectionFailedEvent {
}
