/*
 * Checked exception for card-reader failures that can carry three status codes. The message-only
 * constructor leaves all three codes null, while forCardStatus fills them in so that callers can
 * ask isNoCardLike whether the failure looks like a missing card.
 */
package com.cydera.pos;

final class CcidException extends Exception {

    final Integer iccStatus;
    final Integer commandStatus;
    final Integer error;

    CcidException(String message) {
        super(message);
        this.iccStatus = null;
        this.commandStatus = null;
        this.error = null;
    }

    private CcidException(String message, Integer iccStatus, Integer commandStatus, Integer error) {
        super(message);
        this.iccStatus = iccStatus;
        this.commandStatus = commandStatus;
        this.error = error;
    }

    static CcidException forCardStatus(String message, int iccStatus, int commandStatus, int error) {
        return new CcidException(message, iccStatus, commandStatus, error);
    }

    /**
     * True when both the command status and the ICC status are 1 or 2.
     */
    boolean isNoCardLike() {
        // An exception built from a message alone has no codes, so it never counts as
        // no-card-like.
        if (iccStatus == null || commandStatus == null) {
            return false;
        }
        boolean commandFailed = commandStatus == 1 || commandStatus == 2;
        boolean nothingThere = iccStatus == 1 || iccStatus == 2;
        return commandFailed && nothingThere;
    }
}
