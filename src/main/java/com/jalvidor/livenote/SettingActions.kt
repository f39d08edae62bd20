/*
 * Identifiers for settings actions, with no data or behavior.
 */
package com.jalvidor.livenote

enum class SettingActions {
    Privacy,
    PremiumProtocol,
    UnlockPremium,
    ImportNote,
    WebDavSync,
    DeveloperApps
}
