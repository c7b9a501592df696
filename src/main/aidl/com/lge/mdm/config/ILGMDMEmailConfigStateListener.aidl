package com.lge.mdm.config;

import com.lge.mdm.config.LGMDMEXCHANGEConfig;
import com.lge.mdm.config.LGMDMEmailCertConfig;
import com.lge.mdm.config.LGMDMPOPIMAPConfig;

/**
 * Callbacks of the MDM service for e-mail configuration events. LGMDMEmailConfigStateListener
 * implements the stub and hands each call on to its handler.
 */
interface ILGMDMEmailConfigStateListener {
    void onAddPOPIMAPConfig(in LGMDMPOPIMAPConfig popimap);
    void onModifyPOPIMAPConfig(in LGMDMPOPIMAPConfig popimap);
    void onDeletePOPIMAPConfig(String domain);
    void onDeletePOPIMAPConfigInternal(in LGMDMPOPIMAPConfig popimap);
    void onAddEXCHANGEConfig(in LGMDMEXCHANGEConfig exchange);
    void onModifyEXCHANGEConfig(in LGMDMEXCHANGEConfig exchange);
    void onDeleteEXCHANGEConfig(String domain);
    void onDeleteEXCHANGEConfigInternal(in LGMDMEXCHANGEConfig exchange);
    void onAddEmailCertConfig(in LGMDMEmailCertConfig emailCertConfig);
    void onDeleteEmailCertConfig(String sEmailCertID);
}
