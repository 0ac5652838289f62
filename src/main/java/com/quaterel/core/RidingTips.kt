/*
 * Picks one riding tip per calendar day from a fixed list. today() reads the local date and adds
 * its day of the year to the size of an offset. It then wraps that sum over the list length. The
 * pick is the same all day and changes at local midnight. The object has no mutable state, so
 * calls can come in any order.
 */
package com.quaterel.core

import java.time.LocalDate

/**
 * Short riding tips, one picked per calendar day.
 */
object RidingTips {
    /**
     * The order of this list decides which day shows which tip, so adding, removing or reordering
     * entries moves every later day's pick. The list must not be empty, because today() takes a
     * modulo by its size.
     */
    val all: List<String> = listOf(
        "Look where you want to go, not at the thing you want to miss.",
        "Check your tyre pressure before every ride. A couple of psi changes grip a lot.",
        "Keep your elbows up and out in corners so you can steer with your body.",
        "Stand up on rough sections and let the bike move around under you.",
        "Grip the bike with your knees and save your arms.",
        "Use one or two fingers on the brake and clutch levers, and keep the others on the grip.",
        "Do your braking before the corner, not in it.",
        "Look through the turn to the exit before you get there.",
        "Take a lap or two to warm up before you push.",
        "Drink water before you feel thirsty. Thirst means you're already behind.",
        "Walk the track after rain. The lines change every few laps.",
        "Check your chain tension and lube it every ride.",
        "Clean the air filter after dusty days.",
        "In sand, keep your weight back and the front light, and keep the speed up.",
        "In mud, keep a steady pace and avoid hard braking.",
        "Roll the throttle on smoothly on corner exits so the rear tyre keeps hooking up.",
        "Tell someone where you're riding and when you'll be back, even on your own track.",
        "Start rides with your phone above 50% battery. Crash alerts need it.",
        "Stop when you start making mistakes. Tired riders crash.",
        "Check axle nuts, triple clamp bolts and spokes regularly.",
        "Replace worn grips and bent levers before they let you down.",
        "Stay relaxed on landings. Bend your knees and elbows and let the suspension work.",
        "Set your rider sag while wearing your full gear.",
        "Change one suspension setting at a time, and write down what you changed.",
        "Use the lap compare view to find exactly where you lose time.",
        "Consistent laps beat one lucky fast lap. Try to keep every lap within a second.",
        "Ride a new line twice before deciding it is slower.",
        "Look two corners ahead, not just the next one.",
        "Finish with a slow cool-down lap before you stop.",
        "Check coolant and oil levels when the engine is cold.",
        "Look at your spark plug colour now and then. It tells you about your jetting.",
        "Drain the carb or use fresh fuel if the bike has been sitting for weeks.",
        "Use the speed colour trail on the map to spot where you're slow.",
        "Take a photo of your setup before you change it.",
        "Practise your starts. Feather the clutch out smoothly instead of dumping it.",
        "In ruts, stay loose and let the bike follow the groove.",
        "Stretch after riding. It helps tomorrow's ride.",
        "Test your crash alert once a month so you know it works.",
        "A neck brace, good boots and a fitted helmet cost far less than a bad day.",
        "Beat your own best lap by a little each session instead of chasing a big jump.",
    )

    /** A solid daily pick. Varies with the calendar day, the offset advances it for "next tip". */
    fun today(offset: Int = 0): String {
        // The day comes from the system clock in the default time zone, and runs from 1 to 365, or
        // 366 in a leap year.
        val doy = LocalDate.now().dayOfYear
        // abs makes offsets -1 and 1 pick the same tip. For example, on day 45 with 40 tips,
        // offset 0 gives 45 % 40 = 5, the sixth tip, and offset 1 gives index 6. The first tip
        // (index 0) only appears on days that are multiples of 40, such as day 40 or day 80.
        return all[(doy + kotlin.math.abs(offset)) % all.size]
    }
}
