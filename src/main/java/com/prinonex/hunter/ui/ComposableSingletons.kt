package com.prinonex.hunter.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed text content used by the main screen's dialogs.
 */
internal object ComposableSingletons {
    // Lambda for the "Keep shooting" button inside the Stop confirmation.
    val lambdaKeepShooting: @Composable RowScope.() -> Unit = { Text("Keep shooting") }

    // Title of the "Stop shooting?" confirmation.
    val lambdaStopShootingTitle: @Composable () -> Unit = { Text("Stop shooting?") }

    // Body of the "Stop shooting?" confirmation.
    val lambdaStopShootingBody: @Composable () -> Unit = { Text("The photo being exposed now is discarded. All saved photos are kept.") }

    // "RESUME" button label in the interrupted session dialog.
    val lambdaResume: @Composable RowScope.() -> Unit = { Text("RESUME") }

    // "Finish" button label in the interrupted session dialog.
    val lambdaFinish: @Composable RowScope.() -> Unit = { Text("Finish") }

    // Title of the "Session interrupted" dialog.
    val lambdaSessionInterrupted: @Composable () -> Unit = { Text("Session interrupted") }

    // "Close" button label in the session summary dialog.
    val lambdaClose: @Composable RowScope.() -> Unit = { Text("Close") }

    // "Export timelapse" button label in the session summary dialog.
    val lambdaExport: @Composable RowScope.() -> Unit = { Text("Export timelapse") }

    // Title of the "Session summary" dialog.
    val lambdaSessionSummary: @Composable () -> Unit = { Text("Session summary") }
}
