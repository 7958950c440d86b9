/*
 * Application that installs a custom Braze deep link handler at startup.
 */
package com.misatix.mtga

import bmgame.gamekillerapp
import com.braze.ui.BrazeDeeplinkHandler

class MTGAApplication : gamekillerapp(0) {
	override fun onCreate() {
		super.onCreate()
		
		BrazeDeeplinkHandler.setBrazeDeeplinkHandler(MTGABrazeDeeplinkHandler())
	}
}
