/*
 * Stand-in for the host platform's confirmation request, written from its callers in this project:
 * thrown inside an operation to ask the user a question; the operation service ends the operation
 * with the question in its result. The operation goes on when run again with option variable
 * answerKey set to answerValue.
 */
package kd.bos.entity.operate.interaction;

public class InteractionConfirmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String title;

    private final String answerKey;

    private final String answerValue;

    public InteractionConfirmException(String title, String message, String answerKey, String answerValue) {
        super(message);
        this.title = title;
        this.answerKey = answerKey;
        this.answerValue = answerValue;
    }

    public String getTitle() {
        return title;
    }

    public String getAnswerKey() {
        return answerKey;
    }

    public String getAnswerValue() {
        return answerValue;
    }
}
