package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

// Reads and writes double and float values through their raw long and int bit patterns.
final class zzhg extends zzhh {
    zzhg(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final double zza(Object obj, long offset) {
        return Double.longBitsToDouble(zzj(obj, offset));
    }

    @Override
    public final void zzd(Object obj, long offset, double value) {
        // Every NaN is written as the one canonical pattern from doubleToLongBits; all other
        // doubles keep their exact bits.
        zzn(obj, offset, Double.doubleToLongBits(value));
    }

    @Override
    public final float zzb(Object obj, long offset) {
        return Float.intBitsToFloat(zzi(obj, offset));
    }

    @Override
    public final void zze(Object obj, long offset, float value) {
        // Float NaN payloads are lost too, since floatToIntBits canonicalizes them before storing.
        zzm(obj, offset, Float.floatToIntBits(value));
    }

    @Override
    public final void zzc(Object obj, long offset, boolean value) {
        if (zzhi.zza) {
            zzhi.access$3700(obj, offset, value);
        } else {
            zzhi.access$4000(obj, offset, value);
        }
    }

    @Override
    public final boolean zzf(Object obj, long offset) {
        if (zzhi.zza) {
            return zzhi.zzq(obj, offset);
        }
        return zzhi.zzr(obj, offset);
    }
}
