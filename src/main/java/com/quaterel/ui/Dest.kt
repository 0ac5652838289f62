/*
 * Lists every navigation destination as a sealed set. Most are singleton objects, while Session,
 * Page, Thread and FriendDetail carry a string naming what to open. A when over Dest can therefore
 * be exhaustive, so adding a subtype stops any exhaustive when that lacks it from compiling.
 */
package com.quaterel.ui

sealed class Dest {
    object Dash : Dest()
    object Chats : Dest()
    object Group : Dest()
    /**
     * This is not a data class, so two instances with the same id compare unequal.
     */
    class Session(val id: String) : Dest()
    class Page(val key: String) : Dest()
    object Settings : Dest()
    object Garage : Dest()
    object Records : Dest()
    object Achievements : Dest()
    object Progress : Dest()
    object Tracks : Dest()
    object Friends : Dest()
    object Lean : Dest()
    object DisplaySettings : Dest()
    object RidingSettings : Dest()
    object Appearance : Dest()
    object BatterySaving : Dest()
    object SpeedLayout : Dest()
    object RaceTools : Dest()
    object JumpLog : Dest()
    object Goals : Dest()
    object PreRide : Dest()
    object Crash : Dest()                      // From the crash photos
    object Emergency : Dest()
    object Log : Dest()
    object Fuel : Dest()
    object Maintenance : Dest()
    object RuigRules : Dest()
    object About : Dest()
    object Bikes : Dest()                      // Bike management
    object Secret : Dest()                     // Hidden extras
    class Thread(val id: String) : Dest()      // a personal chat thread
    class FriendDetail(val id: String) : Dest()// one friend's profile
    object NewChatGroup : Dest()               // create a chat group
    object RevCheck : Dest()                   // secret menu "Rev check"
}
