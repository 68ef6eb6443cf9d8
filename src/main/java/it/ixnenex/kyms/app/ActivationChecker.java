/*
 * Determines a license status through reflective calls routed via ReflectionBridge, keeping the
 * result in a static volatile field that holds -1 until the first check. checkLicense runs on
 * DATA_EXECUTOR and, unless activity.gbs() returns 1, takes a status from activity.gas() and sends
 * a request with code 0 through a proxy wrapping ActivationCallback. When the proxy's event fires,
 * code 0 checks every returned entry and sets the status to 0 or 1, while code 1, sent by
 * refreshLicense, fetches a token for an index, passes it to the activity and keeps the proxy as
 * pendingHandle. tryActivate then checks the returned data and releases that handle on every path.
 * Setting the status to 0 releases the ad manager, and a change to a non-zero status creates it.
 */
package it.ixnenex.kyms.app;

import java.lang.reflect.Method;
import java.util.ArrayList;

import it.ixnenex.kyms.util.ReflectionBridge;
import it.ixnenex.kyms.util.StringDecoder;
import it.ixnenex.kyms.util.ThreadPools;

public class ActivationChecker {
    /**
     * Set only by applyResult after a token is passed on; released and cleared by the next
     * refreshLicense or tryActivate.
     */
    private static Object pendingHandle;
    public static final Object trueValue = true;
    private static final Object okCode = 0;
    private static final Object noneCode = 0;
    private static final Object oneCode = 1;
    private static final Object twoCode = 2;
    /**
     * Volatile because executor threads write it while other threads read it through
     * getLicenseStatus.
     */
    private static volatile int licenseStatus = -1;

    /**
     * The decoded value both candidate tokens and returned serial numbers must equal.
     */
    private static Object loadKey() {
        return StringDecoder.decodeXor(StringDecoder.DEVICE_KEY.getEncodedBytes());
    }

    public static int getLicenseStatus() {
        return licenseStatus;
    }

    public static void checkLicense(final MainActivity activity) {
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {
            @Override public void run() {
                // When gbs returns 1 the status is 0 at once and no request is sent.
                if (activity.gbs() == 1) {
                    licenseStatus = 0;
                } else {
                    licenseStatus = (int) activity.gas();
                    // A non-zero stored status creates the ad manager before the request comes
                    // back.
                    if (licenseStatus != 0) {
                        activity.createAdManagerAsync();
                    }
                    requestStatus(activity, 0, 0);
                }
            }
        });
    }

    private static void releasePending(Object context) {
        // Releasing then clearing means a handle is released once, even if several paths reach
        // here.
        if (pendingHandle != null) {
            ReflectionBridge.invokeWithClassArg(context, pendingHandle);
            pendingHandle = null;
        }
    }

    public static void refreshLicense(MainActivity activity, int idx) {
        // Any earlier pending handle is released before the new code 1 request is sent for index
        // idx.
        releasePending(activity);
        requestStatus(activity, 1, idx);
    }

    public static boolean tryActivate(Object context, int requestCode, Object data) {
        // Only a requestCode of -1 with non-null data can return true; every other input just
        // releases the pending handle.
        if (data == null) {
            releasePending(context);
            return false;
        } else if (requestCode == -1) {
            try {
                Object response = ReflectionBridge.invokeNoArgs(data);
                // okCode is an Integer, which is why readStatusCode turns Long results into
                // Integer before this equals check.
                if (readStatusCode(response).equals(okCode)) {
                    Object signature = ReflectionBridge.invokeBinaryAlt(
                            response, StringDecoder.decodeXor(StringDecoder.SIGNATURE_FIELD.getEncodedBytes()));
                    Object payload = ReflectionBridge.invokeBinaryAlt(
                            response, StringDecoder.decodeXor(StringDecoder.PAYLOAD_FIELD.getEncodedBytes()));
                    // Both parts must be present before the verifier is built from VERIFIER_CLASS
                    // and run on them.
                    if (signature != null && payload != null) {
                        Object engine = ReflectionBridge.wrapInConstructed(
                                StringDecoder.decodeXor(StringDecoder.VERIFIER_CLASS.getEncodedBytes()));
                        Object isValid = ReflectionBridge.buildAndInvoke(engine, signature, payload);
                        if (isValid.equals(trueValue)) {
                            try {
                                TokenHolder token = new TokenHolder(signature);
                                // The token must carry the local key and a flag equal to noneCode;
                                // an exception while parsing or comparing yields false.
                                if (token.deviceKey.equals(loadKey())) {
                                    if (token.enabledFlag.equals(noneCode)) {
                                        MainActivity main = (MainActivity) context;
                                        licenseStatus = 0;
                                        main.sas(licenseStatus);
                                        main.releaseAdManagerAsync();
                                        return true;
                                    }
                                }
                            } catch (Exception e) {
                                return false;
                            }
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            } finally {
                releasePending(context);
            }
        } else {
            releasePending(context);
            return false;
        }
    }

    private static Object readStatusCode(Object result) {
        Object raw = ReflectionBridge.invokeBinaryAlt(
                result, StringDecoder.decodeXor(StringDecoder.STATUS_FIELD.getEncodedBytes()));
        // A Long status is narrowed to an Integer, e.g. 0L becomes 0, so it equals okCode;
        // Long.equals with an Integer is always false.
        if (raw.getClass().equals(Long.class)) {
            raw = (int) ((long) ((Long) raw));
        }
        return raw;
    }

    private static void requestStatus(MainActivity activity, int requestCode, int idx) {
        // The request code and index ride inside the callback so onEvent knows which path to take.
        ReflectionBridge.invokeQuadStatic(activity,
                ReflectionBridge.newInstanceWithArg(),
                ReflectionBridge.createProxy(
                        new ActivationCallback(activity, requestCode, idx)),
                Integer.valueOf(1));
    }

    /**
     * Parsed representation of the activation token.
     */
    private static class TokenHolder {
        private Object timestamp;
        private Object enabledFlag;
        private Object serialNumber;
        private Object deviceKey;

        public TokenHolder(Object signature) {
            // Each getter is found by a decoded name and takes one argument of the class from
            // getBiClass.
            Class<?> engine = ReflectionBridge.resolveClass();
            Class<?> input = ReflectionBridge.getBiClass();

            Method getFlag = ReflectionBridge.findMethod(engine,
                    StringDecoder.decodeXor(StringDecoder.FLAG_GETTER.getEncodedBytes()),
                    new Class[]{input});
            Method getTimestamp = ReflectionBridge.findMethod(engine,
                    StringDecoder.decodeXor(StringDecoder.TIMESTAMP_GETTER.getEncodedBytes()),
                    new Class[]{input});
            Method getField = ReflectionBridge.findMethod(engine,
                    StringDecoder.decodeXor(StringDecoder.FIELD_GETTER.getEncodedBytes()),
                    new Class[]{input});
            // If any step throws, the exception is reported and the fields left unset stay null,
            // which makes the later equals calls throw and their callers' catch blocks fail the
            // check.
            try {
                Object instance = engine.getConstructor(input).newInstance(signature);
                this.serialNumber = getField.invoke(instance,
                        StringDecoder.decodeXor(StringDecoder.SERIAL_NUMBER_KEY.getEncodedBytes()));
                this.deviceKey = getField.invoke(instance,
                        StringDecoder.decodeXor(StringDecoder.DEVICE_KEY_FIELD.getEncodedBytes()));
                this.timestamp = getTimestamp.invoke(instance,
                        StringDecoder.decodeXor(StringDecoder.TIMESTAMP_KEY.getEncodedBytes()));
                this.enabledFlag = getFlag.invoke(instance,
                        StringDecoder.decodeXor(StringDecoder.ENABLED_FLAG_KEY.getEncodedBytes()));
            } catch (Exception e) {
                ReflectionBridge.reportException(e);
            }
        }
    }

    /**
     * Proxy handler that processes the remote license callback.
     */
    private static class ActivationCallback extends ReflectionBridge.ProxyHandler {
        /**
         * Cleared at the end of runAsync so the finished callback no longer holds the activity.
         */
        private MainActivity activity;
        private int requestCode;
        private int idx;

        public ActivationCallback(MainActivity activity, int requestCode, int idx) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.idx = idx;
        }

        private static Object getInstanceKey() {
            return StringDecoder.decodeXor(StringDecoder.INSTANCE_KEY.getEncodedBytes());
        }

        private Object getActivityHandle() {
            return ReflectionBridge.invokeUnary(activity);
        }

        @Override
        public void onEvent(Object proxy, Object[] args) {
            // The service object comes from the event's second argument; request codes other than
            // 0 and 1 do nothing.
            Object service = ReflectionBridge.invokeStaticByName(args[1]);
            switch (requestCode) {
                case 0: runAsync(service, proxy); break;
                case 1: applyResult(service, proxy); break;
                default: break;
            }
        }

        @Override
        public void onAlternateEvent(Object proxy, Object[] args) {}

        /**
         * On success the proxy is kept as pendingHandle for a later release; if the status is not
         * ok or anything throws, finally releases it at once.
         */
        private void applyResult(Object service, Object proxy) {
            Object localKey = loadKey();
            Object instanceKey = getInstanceKey();
            Object handle = getActivityHandle();
            boolean handled = false;
            try {
                Object data = ReflectionBridge.invokeSextic(service, Integer.valueOf(3),
                        handle, localKey, instanceKey, null);
                if (readStatusCode(data).equals(okCode)) {
                    Object tokenBytes = ReflectionBridge.invokeBinary(data,
                            StringDecoder.decodeXor(StringDecoder.TOKEN_FIELD.getEncodedBytes()));
                    // The token bytes go to the activity together with the index this request was
                    // made for.
                    ReflectionBridge.invokeVoidTriple(activity, tokenBytes, Integer.valueOf(idx));
                    handled = true;
                    pendingHandle = proxy;
                }
            } catch (Exception discarded) {
            } finally {
                if (!handled) {
                    ReflectionBridge.invokeWithClassArg(activity, proxy);
                }
            }
        }

        private void runAsync(final Object service, final Object proxy) {
            // The whole check leaves the callback thread and runs on DATA_EXECUTOR.
            ThreadPools.DATA_EXECUTOR.execute(new Runnable() {
                @Override public void run() {
                    try {
                        Object localKey = loadKey();
                        Object instanceKey = getInstanceKey();
                        Object handle = getActivityHandle();
                        Object gate = ReflectionBridge.invokeQuad(service, Integer.valueOf(3),
                                handle, instanceKey);
                        // Both the gate call and the data call must return okCode; otherwise the
                        // status is left unchanged and finally just releases the proxy.
                        if (!gate.equals(okCode)) {
                            return;
                        }
                        Object data = ReflectionBridge.invokeQuadWithNull(service,
                                Integer.valueOf(3), handle, instanceKey);
                        if (!readStatusCode(data).equals(okCode)) {
                            return;
                        }
                        // Three lists read in parallel: index i of each belongs to the same entry,
                        // so they are expected to be equally long.
                        ArrayList<String> serialNumbers = (ArrayList<String>)
                                ReflectionBridge.invokeBinaryAlt(data,
                                        StringDecoder.decodeXor(StringDecoder.SERIAL_NUMBERS_FIELD.getEncodedBytes()));
                        ArrayList<?> signatures = (ArrayList<?>)
                                ReflectionBridge.invokeBinaryAlt(data,
                                        StringDecoder.decodeXor(StringDecoder.SIGNATURES_FIELD.getEncodedBytes()));
                        ArrayList<?> bodies = (ArrayList<?>)
                                ReflectionBridge.invokeBinaryAlt(data,
                                        StringDecoder.decodeXor(StringDecoder.BODIES_FIELD.getEncodedBytes()));
                        Object engine = ReflectionBridge.wrapInConstructed(
                                StringDecoder.decodeXor(StringDecoder.VERIFIER_CLASS.getEncodedBytes()));

                        boolean qualifies = false;
                        // The first entry whose serial number equals the local key and whose
                        // signature and body verify, carrying the local key and a flag equal to
                        // noneCode, qualifies and ends the loop; entries missing either part are
                        // skipped, and an exception only skips that entry.
                        for (int i = 0; i < serialNumbers.size(); i++) {
                            if (serialNumbers.get(i).equals(localKey)) {
                                Object sigObj = signatures.get(i);
                                Object bodyObj = bodies.get(i);
                                if (sigObj != null && bodyObj != null) {
                                    Object isValid = ReflectionBridge.buildAndInvoke(
                                            engine, sigObj, bodyObj);
                                    if (isValid.equals(trueValue)) {
                                        try {
                                            TokenHolder holder = new TokenHolder(sigObj);
                                            if (holder.deviceKey.equals(localKey)) {
                                                if (holder.enabledFlag.equals(noneCode)) {
                                                    qualifies = true;
                                                    break;
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            }
                        }
                        // For example, a stored status of 0 and no qualifying entry gives 1, so
                        // sas gets 1 and the ad manager is created.
                        int newStatus = qualifies ? 0 : 1;
                        // Only a change is applied, so repeated checks with the same outcome do
                        // not recreate or release the ad manager.
                        if (licenseStatus != newStatus) {
                            activity.sas(newStatus);
                            licenseStatus = newStatus;
                            if (newStatus == 0) {
                                activity.releaseAdManagerAsync();
                            } else {
                                activity.createAdManagerAsync();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            // Runs after every path, early returns included; an AssertionError
                            // from the release is swallowed so the activity reference is still
                            // cleared.
                            ReflectionBridge.invokeWithClassArg(activity, proxy);
                        } catch (AssertionError ignored) {
                        }
                        activity = null;
                    }
                }
            });
        }
    }
}
