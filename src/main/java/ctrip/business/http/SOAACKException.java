/*
 * Unchecked exception passed to onFailed when a response's Ack reports "Failure".
 */
package ctrip.business.http;

public class SOAACKException extends IllegalStateException
{
    public SOAACKException(String detailMessage)
    {
        super(detailMessage);
    }
}
