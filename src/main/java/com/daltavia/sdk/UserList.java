/*
 * An empty type with no fields or methods of its own.
 */
package com.daltavia.sdk;

public class UserList {
}
