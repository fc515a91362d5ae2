/*
 * Accepts a media item only when its type equals "MailMedia" exactly, compared case-sensitively.
 */
package zalmerio.eye.media.mail;

import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFilter;

public class MailMediaFilter implements MediaFilter
{

     public boolean isAccepted(Media med)
     {
         return med.getType().equals("MailMedia");
     }
    
    
}
