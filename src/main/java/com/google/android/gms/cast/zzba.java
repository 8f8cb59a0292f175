/*
 * Runnable that calls zzp on owner.zzex and sets its zzdr to zzo.zzaq. Under zzek's lock it passes
 * the stored code to zzb on each listener, then calls zzn and access$52200 with zzdo.
 */
package com.google.android.gms.cast;

final class zzba implements Runnable {
    private final zzax zzey;
    private final int zzez;

@Override
    public final void run() {
      zzax owner = this.zzey;
      int errorCode = this.zzez;
      owner.zzex.zzp();
      owner.zzex.zzdr = zzo.zzaq;
      synchronized (owner.zzex.zzek) {
        for (zzp listener : owner.zzex.zzek) {
          listener.zzb(errorCode);
        }
      }
      owner.zzex.zzn();
      zzak.access$52200(owner.zzex, owner.zzex.zzdo);
    }

    zzba(zzax owner, int errorCode) {
      this.zzey = owner;
      this.zzez = errorCode;
  }
}
