/*
 * Splits composite node keys of the form out[...],in[...] into their comma-separated parts, and
 * rewrites the paradigm prefix inside such keys; neither method keeps state.
 */
package zalmerio.logic.brain.computation;

import java.util.ArrayList;
import java.util.List;

import zalmerio.logic.routine.data.NodeKeyHandler;

public class FunctionsKeysRoutineHandler implements NodeKeyHandler
{

   public FunctionsKeysRoutineHandler()
   {
      super();
   }

   /**
    * Returns each part followed by the full key. For example, "out[x],in[z]" gives [x, z,
    * "out[x],in[z]"] and "a,b" gives [a, b, "a,b"], while a key with no comma gives just itself
    * once; null gives null.
    */
   public String[] createKeysFromKey(String key)
   {
      if (key == null)
         return null;

      ArrayList list = new ArrayList();
      String outKey = null;
      String inKey = null;
      boolean fullKeyAdded = false;

      if (key.startsWith("in["))
      {
         inKey = key.substring(3, key.length() - 1);
      }
      else if (key.startsWith("out["))
      {
         // index points at the comma, so index - 1 drops the ']' closing the out section and index
         // + 4 skips ",in[".
         int index = key.indexOf(",in[");
         if (index > 0)
         {
            inKey = key.substring(index + 4, key.length() - 1);
            outKey = key.substring(4, index - 1);
         }
         else
         {
            outKey = key.substring(4, key.length() - 1);
         }
      }
      else
      {
         String[] keys = key.split(",");
         // Setting fullKeyAdded stops the single-part key from being added a second time at the
         // end.
         if (keys.length == 1 && keys[0].equals(key))
         {
            addKeysFromKey(list, key);
            fullKeyAdded = true;
         }
         else
         {
            addKeysFromKey(list, key);
         }

      }

      if (outKey != null)
         addKeysFromKey(list, outKey);

      if (inKey != null)
         addKeysFromKey(list, inKey);

      if (!fullKeyAdded)
         list.add(key);

      return (String[]) list.toArray(new String[list.size()]);
   }

   protected void addKeysFromKey(List list, String key)
   {
      String[] keys = key.split(",");
      for (int i = 0; i < keys.length; i++)
      {
         list.add(keys[i]);
      }
   }

   /**
    * Replaces the text between '[' and the first '_' of each comma part with nodeParadigmId2. For
    * example, "in[P1_7_abc]" becomes "in[P2_7_abc]". A part without '[' has the text before its
    * first '_' replaced.
    * Returns null when nothing is written.
    */
   public String updateKey(String key, String nodeParadigmId1, String nodeParadigmId2)
   {
      String[] keys = key.split(",");

      StringBuffer sb = new StringBuffer();

      for (int i = 0; i < keys.length; i++)
      {

         if (i > 0)
            sb.append(",");

         int index = keys[i].indexOf("[");

         if (index != -1)
            sb.append(keys[i].substring(0, index + 1));

         // A part with no '_' adds only its text up to '[' (or nothing), though the comma before
         // it is still written.
         int index2 = keys[i].indexOf("_");
         if (index2 == -1)
            continue;

         sb.append(nodeParadigmId2);
         sb.append(keys[i].substring(index2));

      }

      return sb.length() > 0 ? sb.toString() : null;
   }

}
