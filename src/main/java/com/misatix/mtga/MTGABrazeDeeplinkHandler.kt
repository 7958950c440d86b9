package com.misatix.mtga

import android.content.Context
import com.braze.IBrazeDeeplinkHandler
import com.braze.ui.BrazeDeeplinkHandler
import com.braze.ui.actions.UriAction

/**
 * Routes Braze deep links through the same OBB check as the launcher.
 */
class MTGABrazeDeeplinkHandler : BrazeDeeplinkHandler() {
	override fun gotoUri(context: Context, uriAction: UriAction) {
		ActivityHelper.launchWithURI(context, uriAction.uri)
	}
	
	override fun getIntentFlags(intentFlagPurpose: IBrazeDeeplinkHandler.IntentFlagPurpose): Int {
		return ActivityHelper.intentFlags()
	}
}
