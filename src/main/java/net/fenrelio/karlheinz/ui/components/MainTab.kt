/*
 * Declares the tab constants. Renaming one also changes its route name and the notification tab it
 * matches.
 */
package net.fenrelio.karlheinz.ui.components

/**
 * The app's tabs: HOME is the tile grid, the others are the screens its tiles open. The name is
 * also the navigation route and what a notification's "tab" names (in any case).
 */
enum class MainTab {
    HOME, VOICE, CHAT, DASHBOARD, TASKS, INTEL, REVISION, PRIVAT, GRAUBACH,
    MARCEL, WILDLIFE, REQUESTS, ADMIN, SYSTEM,
}
