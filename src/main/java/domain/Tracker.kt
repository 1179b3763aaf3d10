package domain

import app.telemetry.DiagnosticEvent

/** Takes the diagnostic events that the remote reporter fills (DiagnosticEventReporter sends them). */
interface Tracker {
    fun report(diagnosticEvent: DiagnosticEvent)
}
