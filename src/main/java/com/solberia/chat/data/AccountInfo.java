/*
 * An empty class with no fields or methods.
 */
package com.solberia.chat.data;

public class AccountInfo {
}
