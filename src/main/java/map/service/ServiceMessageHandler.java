/*
 * Handles messages for MapService. Only code 10001 acts: it stores a String address list in
 * service.serverAddresses and sets service.state, both under service.lock.
 */
package map.service;

import android.os.Handler;
import android.os.Message;

//handle all messages sent to MapService
public class ServiceMessageHandler extends Handler {

    final MapService service;

    public ServiceMessageHandler(final MapService service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
            case 10001:
                // arg1 selects which address slot is updated and the new state
                String addresses = (String) msg.obj;
                synchronized (service.lock) {
                    switch (msg.arg1) {
                    case 0:
                        service.serverAddresses[0] = addresses;
                        service.state = 0;
                        break;
                    case 1:
                        service.serverAddresses[0] = addresses;
                        service.state = 1;
                        break;
                    case -1:
                        service.serverAddresses[1] = addresses;
                        service.state = -1;
                        break;
                    // Any other arg1 stores nothing and leaves state unchanged.
                    default:
                        break;
                    }
                }
                break;
            // Message codes other than 10001 are ignored.
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
