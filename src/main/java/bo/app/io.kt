/*
 * Handles one received broadcast intent inside a coroutine: it derives a new value from the
 * intent, swaps it into owner.j, publishes old and new values when they differ, calls owner.a(),
 * and finishes the pending result.
 */
package bo.app

import android.content.BroadcastReceiver
import android.content.Intent
import com.braze.support.BrazeLogger
import com.braze.support.BrazeLogger.brazelog
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.io(
  owner: zo,
  intent: Intent,
  pendingResult: BroadcastReceiver.PendingResult,
) {
  brazelog(BrazeLogger.Priority.V, null, false, go.a)
  try {
    val previousNetworkState = owner.j
    val currentNetworkState = com.braze.support.c.a(intent, owner.i)
    owner.j = currentNetworkState
    // Reference comparison, so an equal but distinct object still counts as a change.
    if (previousNetworkState !== owner.j) {
      (owner.b as vw).b(a50::class.java, a50(previousNetworkState, owner.j))
    }
    owner.a()
  } catch (e: Exception) {
    brazelog(BrazeLogger.Priority.E, e, false, ho.a)
    val eventPublisher = owner.b
    try {
      (eventPublisher as vw).b(Throwable::class.java, e)
    } catch (publishException: Exception) {
      owner.brazelog(BrazeLogger.Priority.E, publishException, false, oo.a)
    }
  }
  // Outside the try, so the pending result is finished even after a caught exception.
  pendingResult.finish()
}
