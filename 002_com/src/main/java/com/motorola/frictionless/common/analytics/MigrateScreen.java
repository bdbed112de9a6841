/*
 * Enumerates the migration screens named in analytics; each constant holds a fixed label, set once
 * through the private constructor and read back by getName, which differs from the constant's own
 * name(), for example QR gives "QRScreen".
 */
package com.motorola.frictionless.common.analytics;

/**
 * Define all the Migrated activity/screen for Analytics
 */
public enum MigrateScreen {
    MIGRATE_LAUNCH("MigrateLaunchScreen"),
    TRANSFER_CONTACT("TransferContactScreen"),
    BRAND_PICKER("BrandPickerScreen"),
    BT_SUPPORT("BtSupportScreen"),
    TURN_ON_BT("TurnOnBTScreen"),
    TURN_ON_BTVISIBILITY("TurnOnBTVisibilityScreen"),
    COPY_CONTACTS("CopyContactsScreen"),
    START_PAIRING("StartPairingScreen"),
    ALT_STEPS("AltStepsScreen"),
    ALT_INTRO("AltIntroScreen"),
    OPEN_MIGRATE("OpenMigrateScreen"),
    NEXT_STEP1("NextStep1Screen"),
    NEXT_STEP2("NextStep2Screen"),
    QR("QRScreen"),
    RECEIVE_VCARD("ReceiveVcardScreen"),
    FEATURE_PHONE_TRANSFER("FeaturePhoneTransferScreen"),
    FEATUREPHONE_MIGRATE_COMPLETE("FeaturePhoneMigrateCompleteScreen"),
    /**
     * Its label is the only one here without the "Screen" suffix.
     */
    NO_BT_DEVICE_FOUND("NoBTDeviceFound");

    private String name;
    private MigrateScreen(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
