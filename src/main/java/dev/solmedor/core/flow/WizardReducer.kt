package dev.solmedor.core.flow

/**
 * The guided flow's state machine: a pure reduce over [Wizard].
 */
object WizardReducer {

    /** Steps on the way in return to a fresh [Wizard]; hub features return to [Step.HUB];
     *  [Step.TIDYING] and [Step.HOME_SCREEN] move on to [Step.DONE]. At [Step.WELCOME] there
     *  is nothing to go back to, so the result is null. While busy the state stays as it is. */
    private fun back(state: Wizard): Wizard? {
        // While busy, Back hands back the same state rather than null, so it can never leave the
        // flow mid-task.
        if (state.busy) return state
        return when (state.step) {
            Step.WELCOME -> null
            Step.UNSUPPORTED, Step.GET_READY -> Wizard()
            Step.CONNECT -> {
                // Only a flow opened with ConnectSaved reaches CONNECT with no kind and CLEAN
                // mode. Restore also has no kind, but its mode is RESTORE, so it returns to
                // GET_READY.
                if (state.kind == null && state.mode == Mode.CLEAN) Wizard()
                else state.copy(step = Step.GET_READY)
            }
            Step.HUB -> Wizard()
            Step.REVIEW, Step.REMOTE, Step.SEND_FILES, Step.CHECK, Step.SPACE,
            Step.ADS, Step.APPS -> state.copy(step = Step.HUB)
            Step.RESCUE -> Wizard()
            Step.TIDYING, Step.HOME_SCREEN -> state.copy(step = Step.DONE)
            Step.DONE -> state.copy(step = Step.HUB)
        }
    }

    /**
     * Events that don't fit the current step return the state unchanged. Null comes only from Back
     * at WELCOME.
     */
    fun reduce(s: Wizard, e: WizardEvent): Wizard? = when (e) {
        is WizardEvent.Choose -> when {
            s.step != Step.WELCOME -> s
            // Samsung and LG aren't supported: rather than send their owners on, say so
            // plainly at the door.
            e.kind == TvKind.SAMSUNG_LG ->
                s.copy(step = Step.UNSUPPORTED, kind = e.kind, mode = Mode.CLEAN)
            else -> s.copy(step = Step.GET_READY, kind = e.kind, mode = Mode.CLEAN)
        }
        WizardEvent.RestoreTapped ->
            // Restore starts a fresh flow in restore mode.
            if (s.busy) s
            else Wizard(step = Step.GET_READY, mode = Mode.RESTORE)
        WizardEvent.Ready ->
            if (s.step == Step.GET_READY) s.copy(step = Step.CONNECT) else s
        is WizardEvent.Connected ->
            if (s.step != Step.CONNECT) s
            else {
                // A Fire OS connection means Fire TV; otherwise keep the chosen kind,
                // but never Fire TV, falling back to Android TV.
                val family = when {
                    e.fireOs -> TvKind.FIRE_TV
                    // Fire TV was chosen but the connection isn't Fire OS, so the kind is
                    // corrected.
                    s.kind == TvKind.FIRE_TV -> TvKind.ANDROID_TV
                    else -> s.kind ?: TvKind.ANDROID_TV
                }
                // Connecting always lands in CLEAN mode, even after Restore.
                s.copy(step = Step.HUB, kind = family, mode = Mode.CLEAN)
            }
        WizardEvent.ConnectSaved ->
            if (s.step == Step.WELCOME) Wizard(step = Step.CONNECT) else s
        WizardEvent.OpenTidy ->
            if (s.step == Step.HUB) s.copy(step = Step.REVIEW, mode = Mode.CLEAN) else s
        WizardEvent.OpenRemote ->
            if (s.step == Step.HUB) s.copy(step = Step.REMOTE) else s
        WizardEvent.OpenFiles ->
            if (s.step == Step.HUB) s.copy(step = Step.SEND_FILES) else s
        WizardEvent.OpenHomeScreen ->
            if (s.step == Step.HUB && s.kind != TvKind.FIRE_TV)
                s.copy(step = Step.HOME_SCREEN, mode = Mode.CLEAN) else s
        WizardEvent.OpenCheck ->
            if (s.step == Step.HUB) s.copy(step = Step.CHECK) else s
        WizardEvent.OpenSpace ->
            if (s.step == Step.HUB) s.copy(step = Step.SPACE) else s
        WizardEvent.OpenAds ->
            if (s.step == Step.HUB) s.copy(step = Step.ADS) else s
        WizardEvent.OpenApps ->
            if (s.step == Step.HUB) s.copy(step = Step.APPS) else s
        WizardEvent.OpenRescue ->
            if (s.step == Step.WELCOME) s.copy(step = Step.RESCUE) else s
        WizardEvent.OpenRestore ->
            if (s.step == Step.HUB) s.copy(step = Step.DONE, mode = Mode.RESTORE) else s
        WizardEvent.ToHub ->
            if (s.busy) s
            else if (s.step in
                setOf(Step.WELCOME, Step.UNSUPPORTED, Step.GET_READY, Step.CONNECT, Step.RESCUE)
            ) s else s.copy(step = Step.HUB)
        WizardEvent.StartTidy ->
            if (s.step == Step.REVIEW) s.copy(step = Step.TIDYING, busy = true) else s
        is WizardEvent.Busy -> s.copy(busy = e.busy)
        is WizardEvent.TidyEnded -> when {
            s.step != Step.TIDYING -> s
            // A stopped tidy stays on TIDYING, only no longer busy.
            e.stopped -> s.copy(busy = false)
            e.launcherPossible && s.kind != TvKind.FIRE_TV ->
                s.copy(step = Step.HOME_SCREEN, busy = false)
            else -> s.copy(step = Step.DONE, busy = false)
        }
        WizardEvent.HomeScreenDone ->
            if (s.step == Step.HOME_SCREEN && !s.busy) s.copy(step = Step.DONE) else s
        WizardEvent.ToDone -> if (s.busy) s else s.copy(step = Step.DONE)
        WizardEvent.StartOver -> if (s.busy) s else Wizard()
        WizardEvent.Back -> back(s)
    }
}
