/*
 * Shows a system share chooser for the activity ZIP intent.
 */
package com.gallanor.walkietalkie

import android.app.Application
import android.content.Intent

private suspend fun launchReportChooser(app: Application, shareIntent: Intent) {
    // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK.
    app.startActivity(
        Intent.createChooser(shareIntent, "分享活動 ZIP")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
