// Stand-in for Firebase's RemoteMessage: a pushed message's data.
package com.google.firebase.messaging

/**
 * This carries only data, unlike Firebase's class, which also has a notification, a sender and a
 * message id.
 */
class RemoteMessage(val data: Map<String, String>)
