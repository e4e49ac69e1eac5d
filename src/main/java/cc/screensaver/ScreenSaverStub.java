/*
 * Decodes incoming binder transactions for the screen saver interface and forwards the only call
 * to handleCommand.
 */
package cc.screensaver;

import android.os.IBinder;

public abstract class ScreenSaverStub extends android.os.Binder implements ScreenSaverInterface {

  private static final java.lang.String DESCRIPTOR = "cc.screensaver.IScreenSaver";

  public ScreenSaverStub() {
    // Attaching the descriptor lets a caller in the same process get this object directly instead
    // of a proxy.
    this.attachInterface(this, DESCRIPTOR);
  }

  @Override
  public android.os.IBinder asBinder() {
    return this;
  }

  @Override
  public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
    switch (code) {
      case INTERFACE_TRANSACTION: {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      case IBinder.FIRST_CALL_TRANSACTION: {
        // The caller must have written the interface token and then the strings in this order:
        // command name first, then JSON text.
        data.enforceInterface(DESCRIPTOR);
        java.lang.String _arg0;
        _arg0 = data.readString();
        java.lang.String _arg1;
        _arg1 = data.readString();
        java.lang.String _result = this.handleCommand(_arg0, _arg1);
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      }
    }
    // Any other transaction code falls through to the Binder default.
    return super.onTransact(code, data, reply, flags);
  }

}
