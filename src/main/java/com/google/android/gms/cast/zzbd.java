/*
 * Runnable that defers one call: when run, it passes owner.zzex and the stored message to
 * zzak.access$51400 on whatever thread executes it.
 */
package com.google.android.gms.cast;

final class zzbd implements Runnable {
  private final zzax zzey;
  private final com.google.android.gms.cast.internal.zza zzfa;

  @Override
  public final void run() {
    zzax owner = this.zzey;
    com.google.android.gms.cast.internal.zza message = this.zzfa;
    zzak.access$51400(owner.zzex, message);
  }

  zzbd(zzax owner, com.google.android.gms.cast.internal.zza message) {
    this.zzey = owner;
    this.zzfa = message;
  }
}
