/*
 * Turns incoming binder notifications about email configuration changes into calls on overridable
 * hook methods. The callback stub posts each notification as a Message to mHandler, tagged with
 * one of the code constants and carrying the config or ID as obj. mHandler's handleMessage
 * switches on that code, calls the matching hook and stores its result in returnVal. Every hook
 * returns false unless a subclass overrides it. The binder methods return without waiting for the
 * hook, so a hook's result reaches only returnVal and never the caller.
 */
package com.lge.mdm.config;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

public class LGMDMEmailConfigStateListener {
    /**
     * The message codes are distinct powers of two from 1 to 512, so each binder method maps to
     * exactly one switch case. LISTEN_NONE (0) matches no case.
     */
    public static final int ADD_EMAIL_CERT_CONFIG = 256;
    public static final int ADD_EXCHANGE_CONFIG = 8;
    public static final int ADD_POPIMAP_CONFIG = 1;
    public static final int DELETE_EMAIL_CERT_CONFIG = 512;
    public static final int DELETE_EXCHANGE_CONFIG = 32;
    public static final int DELETE_EXCHANGE_CONFIG_ADMIN = 128;
    public static final int DELETE_POPIMAP_CONFIG = 4;
    public static final int DELETE_POPIMAP_CONFIG_ADMIN = 64;
    public static final int LISTEN_NONE = 0;
    public static final int MODIFY_EXCHANGE_CONFIG = 16;
    public static final int MODIFY_POPIMAP_CONFIG = 2;
    public static final String TAG = "LGMDMEmailConfigStateListener";
    /**
     * Binder object handed to the notifying side. Its methods only enqueue messages and do no work
     * of their own.
     */
    public ILGMDMEmailConfigStateListener callback;
    /**
     * Result of the most recently handled hook. It is written only on mHandler's thread, and each
     * handled message overwrites it.
     */
    boolean returnVal;
    /**
     * The no-argument Handler binds to the Looper of the thread that runs the constructor, so the
     * listener must be built on a thread that has one.
     */
    Handler mHandler;

    public LGMDMEmailConfigStateListener() {
        this.returnVal = false;
        // Binder callbacks are posted to mHandler so the overridable hooks run on the handler's thread.
        this.callback = new ILGMDMEmailConfigStateListener.Stub() {

            // arg1 and arg2 are unused (0) and the config travels in obj. Message.obtain reuses a
            // pooled Message when one is free.
            public void onAddPOPIMAPConfig(LGMDMPOPIMAPConfig popimap) throws RemoteException {
                Message.obtain(LGMDMEmailConfigStateListener.this.mHandler, LGMDMEmailConfigStateListener.ADD_POPIMAP_CONFIG, 0, 0, popimap).sendToTarget();
            }

            public void onModifyPOPIMAPConfig(LGMDMPOPIMAPConfig popimap) throws RemoteException {
                Message.obtain(LGMDMEmailConfigStateListener.this.mHandler, LGMDMEmailConfigStateListener.MODIFY_POPIMAP_CONFIG, 0, 0, popimap).sendToTarget();
            }

            // The delete-by-domain variants post the domain string itself, which handleMessage
            // casts back to String.
            public void onDeletePOPIMAPConfig(String domain) throws RemoteException {
                Message.obtain(LGMDMEmailConfigStateListener.this.mHandler, LGMDMEmailConfigStateListener.DELETE_POPIMAP_CONFIG, 0, 0, domain).sendToTarget();
            }

            // Internal deletes use their own codes (64 and 128), so handleMessage can route them
            // to the overloads that take a whole config rather than a domain.
            public void onDeletePOPIMAPConfigInternal(LGMDMPOPIMAPConfig popimap) throws RemoteException {
                Message.obtain(LGMDMEmailConfigStateListener.this.mHandler, LGMDMEmailConfigStateListener.DELETE_POPIMAP_CONFIG_ADMIN, 0, 0, popimap).sendToTarget();
            }

            public void onAddEXCHANGEConfig(LGMDMEXCHANGEConfig exchange) throws RemoteException {
                Message.obtain(LGMDMEmailConfigStateListener.this.mHandler, LGMDMEmailConfigStateListener.ADD_EXCHANGE_CONFIG, 0, 0, exchange).sendToTarget();
            }

            public void onModifyEXCHANGEConfig(LGMDMEXCHANGEConfig exchange) throws RemoteException {
                Message.obtain(LGMDMEmailConfigStateListener.this.mHandler, LGMDMEmailConfigStateListener.MODIFY_EXCHANGE_CONFIG, 0, 0, exchange).sendToTarget();
            }

            public void onDeleteEXCHANGEConfig(String domain) throws RemoteException {
                Message.obtain(LGMDMEmailConfigStateListener.this.mHandler, LGMDMEmailConfigStateListener.DELETE_EXCHANGE_CONFIG, 0, 0, domain).sendToTarget();
            }

            public void onDeleteEXCHANGEConfigInternal(LGMDMEXCHANGEConfig exchange) throws RemoteException {
                Message.obtain(LGMDMEmailConfigStateListener.this.mHandler, LGMDMEmailConfigStateListener.DELETE_EXCHANGE_CONFIG_ADMIN, 0, 0, exchange).sendToTarget();
            }

            public void onAddEmailCertConfig(LGMDMEmailCertConfig emailCertConfig) throws RemoteException {
                Message.obtain(LGMDMEmailConfigStateListener.this.mHandler, LGMDMEmailConfigStateListener.ADD_EMAIL_CERT_CONFIG, 0, 0, emailCertConfig).sendToTarget();
            }

            public void onDeleteEmailCertConfig(String sEmailCertID) throws RemoteException {
                Message.obtain(LGMDMEmailConfigStateListener.this.mHandler, LGMDMEmailConfigStateListener.DELETE_EMAIL_CERT_CONFIG, 0, 0, sEmailCertID).sendToTarget();
            }
        };
        // Assigned after callback is built. This order works because the stub reads mHandler only
        // when a notification arrives, not when the stub is created.
        this.mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Each case casts obj to the type the stub posted under that code. A mismatch
                // throws ClassCastException on the handler thread.
                switch (msg.what) {
                    case LGMDMEmailConfigStateListener.ADD_POPIMAP_CONFIG /*1*/:
                        LGMDMEmailConfigStateListener.this.returnVal = LGMDMEmailConfigStateListener.this.onAddPOPIMAPConfig((LGMDMPOPIMAPConfig) msg.obj);
                        // Only the result of the POP/IMAP add hook is logged.
                        Log.d(TAG, "returnVal : " + LGMDMEmailConfigStateListener.this.returnVal);
                        break;
                    case LGMDMEmailConfigStateListener.MODIFY_POPIMAP_CONFIG /*2*/:
                        LGMDMEmailConfigStateListener.this.returnVal = LGMDMEmailConfigStateListener.this.onModifyPOPIMAPConfig((LGMDMPOPIMAPConfig) msg.obj);
                        break;
                    case LGMDMEmailConfigStateListener.DELETE_POPIMAP_CONFIG /*4*/:
                        LGMDMEmailConfigStateListener.this.returnVal = LGMDMEmailConfigStateListener.this.onDeletePOPIMAPConfig((String) msg.obj);
                        break;
                    case LGMDMEmailConfigStateListener.ADD_EXCHANGE_CONFIG /*8*/:
                        LGMDMEmailConfigStateListener.this.returnVal = LGMDMEmailConfigStateListener.this.onAddEXCHANGEConfig((LGMDMEXCHANGEConfig) msg.obj);
                        break;
                    case LGMDMEmailConfigStateListener.MODIFY_EXCHANGE_CONFIG /*16*/:
                        LGMDMEmailConfigStateListener.this.returnVal = LGMDMEmailConfigStateListener.this.onModifyEXCHANGEConfig((LGMDMEXCHANGEConfig) msg.obj);
                        break;
                    case LGMDMEmailConfigStateListener.DELETE_EXCHANGE_CONFIG /*32*/:
                        LGMDMEmailConfigStateListener.this.returnVal = LGMDMEmailConfigStateListener.this.onDeleteEXCHANGEConfig((String) msg.obj);
                        break;
                    // The cast to LGMDMPOPIMAPConfig selects the config overload of
                    // onDeletePOPIMAPConfig, not the String version used for code 4.
                    case LGMDMEmailConfigStateListener.DELETE_POPIMAP_CONFIG_ADMIN /*64*/:
                        LGMDMEmailConfigStateListener.this.returnVal = LGMDMEmailConfigStateListener.this.onDeletePOPIMAPConfig((LGMDMPOPIMAPConfig) msg.obj);
                        break;
                    case LGMDMEmailConfigStateListener.DELETE_EXCHANGE_CONFIG_ADMIN /*128*/:
                        LGMDMEmailConfigStateListener.this.returnVal = LGMDMEmailConfigStateListener.this.onDeleteEXCHANGEConfig((LGMDMEXCHANGEConfig) msg.obj);
                        break;
                    case LGMDMEmailConfigStateListener.ADD_EMAIL_CERT_CONFIG /*256*/:
                        LGMDMEmailConfigStateListener.this.returnVal = LGMDMEmailConfigStateListener.this.onAddEmailCertConfig((LGMDMEmailCertConfig) msg.obj);
                        break;
                    case LGMDMEmailConfigStateListener.DELETE_EMAIL_CERT_CONFIG /*512*/:
                        LGMDMEmailConfigStateListener.this.returnVal = LGMDMEmailConfigStateListener.this.onDeleteEmailCertConfig((String) msg.obj);
                        break;
                    // Unknown codes, including LISTEN_NONE, are ignored and leave returnVal
                    // unchanged.
                    default:
                }
            }
        };
    }

    /**
     * Subclass hooks: each default ignores its argument and returns false, and each runs on
     * mHandler's thread.
     */
    public boolean onAddPOPIMAPConfig(LGMDMPOPIMAPConfig popimap) {
        return false;
    }

    public boolean onModifyPOPIMAPConfig(LGMDMPOPIMAPConfig popimap) {
        return false;
    }

    /**
     * Called for DELETE_POPIMAP_CONFIG with the domain string; code 64 calls the overload below
     * with the full config.
     */
    public boolean onDeletePOPIMAPConfig(String domain) {
        return false;
    }

    public boolean onDeletePOPIMAPConfig(LGMDMPOPIMAPConfig popimap) {
        return false;
    }

    public boolean onAddEXCHANGEConfig(LGMDMEXCHANGEConfig exchange) {
        return false;
    }

    public boolean onModifyEXCHANGEConfig(LGMDMEXCHANGEConfig exchange) {
        return false;
    }

    public boolean onDeleteEXCHANGEConfig(String domain) {
        return false;
    }

    /**
     * Reached through DELETE_EXCHANGE_CONFIG_ADMIN with the full config, while code 32 calls the
     * String overload above.
     */
    public boolean onDeleteEXCHANGEConfig(LGMDMEXCHANGEConfig exchange) {
        return false;
    }

    public boolean onAddEmailCertConfig(LGMDMEmailCertConfig emailCertConfig) {
        return false;
    }

    public boolean onDeleteEmailCertConfig(String sEmailCertID) {
        return false;
    }
}
