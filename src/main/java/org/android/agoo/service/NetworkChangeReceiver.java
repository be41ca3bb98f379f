/*
 * Turns screen-on and connectivity-change broadcasts into a connect attempt for the given
 * AgooService by calling AgooService.scheduleConnect with 3. That is the same number
 * ServiceMessageHandler routes to handleConnect.
 */
package org.android.agoo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.android.agoo.log.AgooLog;

class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * The change counter lives on this service, so any receiver built for the same service shares
     * it.
     */
    final AgooService service;

    NetworkChangeReceiver(AgooService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // These are two separate ifs rather than else-if, but an intent carries one action, so at
        // most one branch runs.
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            AgooLog.info("AgooService", "receiver--->[android.intent.action.SCREEN_ON]--->[try connect]");
            AgooService.scheduleConnect(this.service, 3);
        }
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // the first connectivity broadcast arrives on registration and is ignored
            ++this.service.networkChangeCount;
            if (this.service.networkChangeCount > 1) {
                AgooLog.info("AgooService", "receiver--->[android.net.conn.CONNECTIVITY_CHANGE]--->[try connect]");
                AgooService.scheduleConnect(this.service, 3);
            }
        }

    }
}
