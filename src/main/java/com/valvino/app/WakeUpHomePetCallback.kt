package com.valvino.app

/** wakeUpHomePet 的回调：重新安排 home wander 与 idle 变化。 */
internal class WakeUpHomePetCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Restarts both home schedules once the pet is woken.
        activity.scheduleHomeWander()
        activity.scheduleHomeIdleVariety()
    }
}
