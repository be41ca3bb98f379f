/*
 * Dispatches messages by their what code: 0 to handleInit, 1 to handleHeartbeat and 3 to
 * handleConnect. Any other code is ignored.
 */
package org.android.agoo.service;

import android.os.Handler;
import android.os.Message;

class ServiceMessageHandler implements Handler.Callback {
    final AgooService service;

    ServiceMessageHandler(AgooService service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 0:
                this.service.handleInit();
                break;
            case 1:
                this.service.handleHeartbeat();
                break;
            case 3:
                this.service.handleConnect();
        }

        // Returning false lets the owning Handler's own handleMessage run after this callback.
        return false;
    }
}
