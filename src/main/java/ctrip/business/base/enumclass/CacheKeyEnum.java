package ctrip.business.base.enumclass;

/**
 * Keys of the device attributes cached by BusinessController.
 */
public enum CacheKeyEnum {
    uuid, mac
}
