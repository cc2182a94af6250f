/*
 * Adds nothing to ReceivingConfig; MultipartReceivingTask requires its config to be this type.
 */
package com.obvivik.fastfiletransfer.foundation.transfer;

public class HttpReceivingConfig extends ReceivingConfig {
}
