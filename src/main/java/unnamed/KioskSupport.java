package unnamed;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.BaseBundle;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public abstract class KioskSupport {
    public static byte[] buildCardServiceRequest(
            String requestId,
            String requestType,
            String innerXml) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<CardServiceRequest xmlns=\"http://www.nrf-arts.org/IXRetail/namespace\" "
                + "RequestID=\"" + requestId + "\" RequestType=\"" + requestType + "\" "
                + "WorkstationID=\"AcmeDemo\" ElmeTunnelCallback=\"true\">"
                + innerXml
                + "<PrivateData><ReceiptMode>ReceiptsInResponse</ReceiptMode></PrivateData>"
                + "</CardServiceRequest>").getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] buildCardPaymentRequest(String requestId,
            long totalAmountMinorUnits,
            String languageCode) {
        if (requestId == null || !requestId.matches("[A-Za-z0-9-]{1,80}")) {
            throw new IllegalArgumentException();
        }
        if (totalAmountMinorUnits <= 0 || totalAmountMinorUnits > 1_000_000
                || !languageCode.matches("de|en|nl")) {
            throw new IllegalArgumentException();
        }
        BigDecimal amount = BigDecimal.valueOf(totalAmountMinorUnits, 2);
        String inner = "<POSdata LanguageCode=\"" + languageCode + "\"/>"
                + "<TotalAmount Currency=\"EUR\">" + amount.toPlainString()
                + "</TotalAmount>";
        return buildCardServiceRequest(requestId, "CardPayment", inner);
    }

    // Returns the single ARTS child element with the given local name, or null if absent or repeated.
    public static Element findChildElement(Element parent, String localName) {
        Element match = null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element child = (Element) node;
            if (!localName.equals(child.getLocalName())
                    || !"http://www.nrf-arts.org/IXRetail/namespace".equals(child.getNamespaceURI())) {
                continue;
            }
            if (match != null) {
                return null;
            }
            match = child;
        }
        return match;
    }

    public static StringPair parseCardResponse(byte[] xml,
            String expectedRequestId,
            long expectedTotalMinorUnits,
            String repeatRequestId) {
        try {
            if (xml.length == 0 || xml.length > 512 * 1024) {
                return unknownResult();
            }
            String text = new String(xml, StandardCharsets.UTF_8);
            if (!Arrays.equals(xml, text.getBytes(StandardCharsets.UTF_8))
                    || text.indexOf('\u0000') >= 0 || text.contains("<!DOCTYPE")
                    || text.contains("<!ENTITY")) {
                return unknownResult();
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new DenyingEntityResolver());
            builder.setErrorHandler(new DefaultHandler());
            Element root = builder.parse(new InputSource(new StringReader(text)))
                    .getDocumentElement();
            if (!"CardServiceResponse".equals(root.getLocalName())
                    || !"http://www.nrf-arts.org/IXRetail/namespace".equals(root.getNamespaceURI())) {
                return unknownResult();
            }
            String overallResult = root.getAttribute("OverallResult");
            if (repeatRequestId == null) {
                if (!expectedRequestId.equals(root.getAttribute("RequestID"))
                        || !"CardPayment".equals(root.getAttribute("RequestType"))) {
                    return unknownResult();
                }
            } else {
                if (!repeatRequestId.equals(root.getAttribute("RequestID"))
                        || !"RepeatLastMessage".equals(root.getAttribute("RequestType"))) {
                    return unknownResult();
                }
                Element original = findChildElement(root, "OriginalHeader");
                if (original == null
                        || !expectedRequestId.equals(original.getAttribute("RequestID"))
                        || !"CardPayment".equals(original.getAttribute("RequestType"))) {
                    return unknownResult();
                }
                overallResult = original.getAttribute("OverallResult");
            }
            if (!"Success".equals(overallResult)) {
                switch (overallResult) {
                    case "Failure":
                    case "Aborted":
                    case "Declined":
                        return new StringPair("failure");
                    default:
                        return unknownResult();
                }
            }
            Element tender = findChildElement(root, "Tender");
            Element total = tender == null ? null : findChildElement(tender, "TotalAmount");
            if (total == null || !"EUR".equals(total.getAttribute("Currency"))) {
                return unknownResult();
            }
            BigDecimal amount = new BigDecimal(total.getTextContent().trim());
            if (amount.movePointRight(2).longValueExact() != expectedTotalMinorUnits) {
                return unknownResult();
            }
            return new StringPair("success");
        } catch (Exception error) {
            return unknownResult();
        }
    }

    public static StringPair unknownResult() {
        return new StringPair("unknown");
    }

    public static byte[] ledCommand(String location) {
        switch (location) {
            case "paused":
                return "@setRGB$0$0$0$0#".getBytes(StandardCharsets.US_ASCII);
            case "selection":
                return "@setRGB$0$22$139$255#".getBytes(StandardCharsets.US_ASCII);
            case "processing":
            case "awaiting-card":
                return "@setRGB$0$255$190$0#".getBytes(StandardCharsets.US_ASCII);
            case "success":
                return "@setRGB$0$37$206$105#".getBytes(StandardCharsets.US_ASCII);
            default:
                ErrorHelper.illegalArgument("Unsupported demo LED state");
                return null;
        }
    }

    public static JSONObject buildDeviceStatus(Context context) throws BridgeException {
        try {
            Context appContext = context.getApplicationContext();
            String packageName = appContext.getPackageName();
            PackageInfo packageInfo = getInstalledPackageInfo(appContext, packageName);
            Signature[] signers;
            Signature[] lineage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (packageInfo.signingInfo == null) {
                    throw new IllegalStateException("The installed application has no signing information.");
                }
                signers = packageInfo.signingInfo.getApkContentsSigners();
                lineage = packageInfo.signingInfo.hasPastSigningCertificates()
                        ? packageInfo.signingInfo.getSigningCertificateHistory()
                        : signers;
            } else {
                signers = packageInfo.signatures;
                lineage = signers;
            }
            DevicePolicyManager policy = (DevicePolicyManager) appContext.getSystemService(
                    Context.DEVICE_POLICY_SERVICE);
            return createDeviceStatus(packageName, getApkDigest(packageInfo), Build.VERSION.SDK_INT,
                    policy != null && policy.isDeviceOwnerApp(packageName),
                    getSigningCertificateHashes(signers),
                    getSigningCertificateHashes(lineage)).toJson();
        } catch (PackageManager.NameNotFoundException | IOException | IllegalArgumentException
                | IllegalStateException error) {
            ErrorHelper.throwWithCause("DEVICE_STATUS_UNAVAILABLE",
                    "The installed application status is unavailable.", error);
        }
        return null;
    }

    public static PackageInfo getInstalledPackageInfo(Context appContext,
            String packageName) throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return appContext.getPackageManager().getPackageInfo(packageName, BackCompat.signingInfoFlags());
        }
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        return appContext.getPackageManager().getPackageInfo(packageName, flags);
    }

    public static ManifestInfo createDeviceStatus(String packageName,
            String applicationDigest, int sdkVersion, boolean deviceOwner,
            ArrayList signingCertificateHashes,
            ArrayList signingCertificateHistoryHashes) {
        if (packageName == null
                || !packageName.matches("[a-zA-Z][a-zA-Z0-9_.]{2,199}")
                || !applicationDigest.matches("[0-9a-f]{64}")
                || !"release".matches(
                        "[a-z][a-z0-9_-]{0,31}")
                || sdkVersion < Build.VERSION_CODES.N
                || !isValidList(signingCertificateHashes)
                || !isValidList(signingCertificateHistoryHashes)
                || !signingCertificateHistoryHashes.containsAll(signingCertificateHashes)) {
            ErrorHelper.illegalArgument("The installed application status is invalid.");
            return null;
        }
        return new ManifestInfo(packageName, applicationDigest,
                sdkVersion, deviceOwner,
                Collections.unmodifiableList(new ArrayList<>(signingCertificateHashes)),
                Collections.unmodifiableList(new ArrayList<>(signingCertificateHistoryHashes)));
    }

    public static boolean isValidList(ArrayList values) {
        return !values.isEmpty() && values.size() <= 8
                && new LinkedHashSet<>(values).size() == values.size()
                && values.stream().allMatch(new HexSha256Predicate());
    }

    public static ArrayList getSigningCertificateHashes(Signature[] certificates) {
        if (certificates == null || certificates.length == 0) {
            throw new IllegalStateException("The installed application has no signing certificates.");
        }
        LinkedHashSet<String> hashes = new LinkedHashSet<>();
        for (Signature certificate : certificates) {
            if (certificate == null) {
                throw new IllegalStateException("A signing certificate is missing.");
            }
            byte[] encoded = certificate.toByteArray();
            if (encoded == null || encoded.length == 0) {
                ErrorHelper.illegalArgument("Signing certificate bytes are required.");
                return null;
            }
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded);
                StringBuilder text = new StringBuilder(64);
                for (byte value : digest) {
                    text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                hashes.add(text.toString());
            } catch (NoSuchAlgorithmException error) {
                throw new IllegalStateException(error);
            }
        }
        return new ArrayList<>(hashes);
    }

    public static volatile String cachedApkDigest;

    public static String getApkDigest(PackageInfo packageInfo) throws IOException {
        String cached = cachedApkDigest;
        if (cached != null) {
            return cached;
        }
        synchronized (KioskSupport.class) {
            String synchronizedCache = cachedApkDigest;
            return synchronizedCache != null ? synchronizedCache : (cachedApkDigest = computeApkSha256(packageInfo));
        }
    }

    public static String computeApkSha256(PackageInfo packageInfo) throws IOException {
        if (packageInfo.applicationInfo == null || packageInfo.applicationInfo.sourceDir == null) {
            throw new IOException("The installed base APK path is unavailable.");
        }
        File apk = new File(packageInfo.applicationInfo.sourceDir);
        if (!apk.isFile()) {
            throw new IOException("The installed base APK is unavailable.");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream input = new FileInputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    digest.update(buffer, 0, read);
                }
            }
            byte[] bytes = digest.digest();
            StringBuilder text = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public static InvocationHandler loadWebViewProviderFactory() throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader loader;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            loader = WebView.getWebViewClassLoader();
        } else {
            Object factory;
            try {
                Method getFactory = WebView.class.getDeclaredMethod("getFactory");
                getFactory.setAccessible(true);
                factory = getFactory.invoke(null);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException t) {
                throw new RuntimeException(t);
            }
            loader = factory.getClass().getClassLoader();
        }
        Class<?> util = Class.forName(
                "org.chromium.support_lib_glue.SupportLibReflectionUtil", false, loader);
        return (InvocationHandler) util.getDeclaredMethod("createWebViewProviderFactory")
                .invoke(null);
    }

    // Desktop access is allowed only outside lock task mode and when a managed restriction enables it.
    public static void checkDesktopAccessDenied(Context context) throws BridgeException {
        boolean allowed = false;
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                RestrictionsManager restrictionsManager =
                        (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
                BaseBundle restrictions = restrictionsManager == null
                        ? null
                        : restrictionsManager.getApplicationRestrictions();
                boolean hasRestrictions = restrictions != null && !restrictions.isEmpty();
                new File(context.getFilesDir(), "desktop-access-mode");
                boolean kioskProtected = activityManager.getLockTaskModeState()
                        != ActivityManager.LOCK_TASK_MODE_NONE;
                Object overrideValue = hasRestrictions ? restrictions.get("rivano_demo_desktop") : null;
                allowed = !kioskProtected
                        && hasRestrictions && Boolean.TRUE.equals(overrideValue);
            }
        } catch (RuntimeException error) {
            allowed = false;
        }
        if (allowed) {
            return;
        }
        ErrorHelper.throwError("KIOSK_EXIT_DENIED", "Desktop access is disabled in secured kiosk mode.");
    }

}
