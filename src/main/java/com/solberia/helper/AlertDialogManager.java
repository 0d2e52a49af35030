package com.solberia.helper;

/**
 * Shared by the screens as their alert helper; they only construct it.
 */
public class AlertDialogManager {
}
