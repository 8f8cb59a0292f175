/*
 * Runnable that postpones a single call: it hands owner.zzex and the stored update to
 * zzak.access$51500 on the thread that executes it.
 */
package com.google.android.gms.cast;

final class zzbe implements Runnable {
    private final zzax zzey;
    private final com.google.android.gms.cast.internal.zzx zzfb;

  @Override
  public final void run() {
    zzax owner = this.zzey;
    com.google.android.gms.cast.internal.zzx update = this.zzfb;
    zzak.access$51500(owner.zzex, update);
  }

    zzbe(zzax owner, com.google.android.gms.cast.internal.zzx update) {
      this.zzey = owner;
      this.zzfb = update;
  }
}
