/*
 * Runnable that reports the stored code to each listener in owner.zzex.zzek. Zero sets zzdr to
 * zzo.zzar, calls two access methods with true, then calls onConnected. Any other code sets
 * zzo.zzaq, calls zza with the code, then calls zzn.
 */
package com.google.android.gms.cast;

final class zzaz implements Runnable {
    private final zzax zzey;
    private final int zzez;

    @Override
    public final void run() {
      zzax owner = this.zzey;
      int errorCode = this.zzez;
      if (errorCode == 0) {
        owner.zzex.zzdr = zzo.zzar;
        zzak.access$51800(owner.zzex, true);
        zzak.access$51900(owner.zzex, true);
        // Both loops lock zzek, which keeps out other code synchronized on that collection.
        synchronized (owner.zzex.zzek) {
          for (zzp listener : owner.zzex.zzek) {
            listener.onConnected();
          }
        }
      } else {
        owner.zzex.zzdr = zzo.zzaq;
        synchronized (owner.zzex.zzek) {
          for (zzp listener : owner.zzex.zzek) {
            listener.zza(errorCode);
          }
        }
        owner.zzex.zzn();
      }
    }

    zzaz(zzax owner, int errorCode) {
      this.zzey = owner;
      this.zzez = errorCode;
    }
  }
