package ai.pridatra.hd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class RelayService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
