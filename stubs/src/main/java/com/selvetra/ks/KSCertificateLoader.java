/*
 * Replacement for the KS certificate library, which the app brings and no registry serves:
 * lists the certificate folders an app keeps under dataDir/label.
 */
package com.selvetra.ks;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class KSCertificateLoader {

    public static Iterable<KSCertificate> getCertificateListfromAppWithGpki(Context context, String label) throws KSException, IOException {
        Vector<KSCertificate> result = new Vector<>();
        File[] folders = new File(context.getApplicationInfo().dataDir, label).listFiles(File::isDirectory);
        if (folders == null) return result;
        Arrays.sort(folders);
        for (File folder : folders) {
            try {
                result.add(new KSCertificate(folder.getPath()));
            } catch (IOException e) {
                throw new KSException(KSErrors.BAD_STORE, "unreadable certificate folder " + folder, e);
            }
        }
        return result;
    }

    public static Vector<KSCertificate> IterableToVector(Iterable<?> certificates) {
        Vector<KSCertificate> result = new Vector<>();
        for (Object cert : certificates) result.add((KSCertificate) cert);
        return result;
    }

    public static Vector<KSCertificate> FilterByExpiredTime(Vector<KSCertificate> certificates) {
        Date now = new Date();
        Vector<KSCertificate> result = new Vector<>();
        for (KSCertificate cert : certificates) {
            if (!cert.getX509().getNotAfter().before(now)) result.add(cert);
        }
        return result;
    }
}
