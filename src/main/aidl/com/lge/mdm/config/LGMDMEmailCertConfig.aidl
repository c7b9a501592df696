package com.lge.mdm.config;

parcelable LGMDMEmailCertConfig;
