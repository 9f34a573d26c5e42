package schiller.sdk.defigard.touch7;

import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_rep_stat;

/**
 * Status reported back for a request. The value field is the numeric code that valueOf(int)
 * matches.
 */
public enum ResponseStatus {
    /**
     * Action performed successfully
     */
    Success(0x00),
    /**
     * Generic error, cannot perform action
     */
    GeneralError(0x01),
    /**
     * Request not supported or not implemented
     */
    UnsupportedRequest(0x02),
    /**
     * Request is out of supported range
     */
    OutOfRange(0x03),
    /**
     * Device is temporarily blocked from performing action but request should be re-submitted
     * later
     */
    RetryRequest(0x04),
    /**
     * Device is currently busy and unable to handle the request
     */
    Busy(0x05),
    /**
     * Request parameter is not supported by the device
     */
    UnsupportedParam(0x06),
    /**
     * Active request was canceled, e.g. measurement aborted, interrupted
     */
    RequestCanceled(0x07),
    /**
     * Active measurement or request timed out
     */
    RequestTimeout(0x08);

    /**
     * Cached copy of values(), which allocates a new array on each call.
     */
    private static final ResponseStatus[] values = values();

    public final int value;

    ResponseStatus(int value) {
        this.value = value;
    }

    /**
     * Get response status enum from integer value
     *
     * @param value Integer value
     * @return Response status
     * @throws IllegalArgumentException Value cannot be converted to Response status
     */
    public static ResponseStatus valueOf(int value) throws IllegalArgumentException {
        for (ResponseStatus responseStatus : values) {
            if (responseStatus.value == value) {
                return responseStatus;
            }
        }

        // Codes outside 0x00 to 0x08 end here.
        throw new IllegalArgumentException("Failed to convert integer value to enum ResponseStatus");
    }

    /**
     * Converts to the corresponding {@link ResponseStatus}
     *
     * @param status EPCR frame response status
     * @return Response status which corresponds to the EPCR frame response status
     * @throws IllegalArgumentException Frame response status cannot be converted to response status
     */
    public static ResponseStatus valueOf(E_epcr_frame_rep_stat status) throws IllegalArgumentException {
        // Only these seven frame statuses have a mapping, so RequestCanceled and RequestTimeout
        // are never produced here. Any other frame status throws, and a null status throws
        // NullPointerException from the switch.
        switch (status) {
            case EPCR_F_RS_SUCCESS:
                return Success;
            case EPCR_F_RS_GENERAL_ERROR:
                return GeneralError;
            case EPCR_F_RS_BUSY:
                return Busy;
            case EPCR_F_RS_OUTOFRANGE:
                return OutOfRange;
            case EPCR_F_RS_REQ_AGAIN:
                return RetryRequest;
            case EPCR_F_RS_UNSUPPORTED_PARAM:
                return UnsupportedParam;
            case EPCR_F_RS_UNSUP_REQ:
                return UnsupportedRequest;
            default:
                throw new IllegalArgumentException("Unsupported response status");
        }
    }
}
