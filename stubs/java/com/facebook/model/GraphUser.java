// Stand-in for the Facebook SDK 3 (a sign-in service that is not rebuilt here): the signed-in profile.
package com.facebook.model;

public interface GraphUser {

	String getId();

	String getName();
}
