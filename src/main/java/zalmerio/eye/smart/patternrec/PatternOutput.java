package zalmerio.eye.smart.patternrec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import zalmerio.eye.util.trees.Tree;
import zalmerio.eye.util.trees.TreeNode;

/**
 * Holds the detected LogPatterns. After PatternDetector.process the list holds pattern Strings
 * instead.
 */
public class PatternOutput
{

   protected ArrayList result = new ArrayList();
   protected int numberOfReadLines;

   public List getResult()
   {
      return result;
   }

   void setResult(ArrayList list)
   {
      result = list;
   }

   public void addLogPattern(LogPattern lp)
   {
      result.add(lp);
   }

   /**
    * Tries to merge the pattern at index line into the first earlier pattern that accepts it. On
    * success that pattern is removed and line - 1 is returned, otherwise line comes back
    * unchanged, so callers detect a merge by comparing. In multi-line mode only patterns from the
    * same line group may merge.
    */
   public int updateResultList(int line, boolean flag, PatternDetector pd, boolean multiLine)
   {
      boolean containsLine;
      boolean isML = pd.isMultiLine();
      ArrayList mlp = pd.getMultiLinePattern();
      boolean updated = false;
      LogPattern lp0 = null;
      lp0 = (LogPattern) result.get(line);
      LogPattern lpi;
      for (int i = 0; i < line && !updated; i++)
      {
         lpi = (LogPattern) result.get(i);
         //if both lines are part of certain multi-line pattern? then merge
         containsLine = linesInSamePattern(lp0.getPatternNr(), lpi.getPatternNr(), pd);
         if ((isML && containsLine) || !isML)
         {
            if (LogPattern.mergeLogPattern(lpi, lp0, flag, multiLine))
            {
               lpi.addMatchingLine(lp0);

               result.remove(line);
               line--; //index of other lines is decreased for 1
               updated = true;
            }
         }
      }
      return line;
   }

   //- take the multi line pattern and check if the lines are together
   boolean linesInSamePattern(int line1, int line2, PatternDetector pd)
   {
      // Pattern numbers are 1-based line numbers. The result is false when line1 is in no group.
      boolean result = false;
      Iterator it;
      ArrayList mlp = pd.getMultiLinePattern();
      PatternDetector.MultiLinePattern p;
      TreeSet ml;
      it = mlp.iterator();
      while (it.hasNext())
      {
         p = (PatternDetector.MultiLinePattern) it.next();
         ml = new TreeSet(p.matchingLines);
         if (ml.contains(new Integer(line1)))
         {
            result = ml.contains(new Integer(line2));
         }
      }
      return result;

   }

   public void rescan(PatternDetector pd)
   {
      LogPattern lp0;
      Iterator it;
      int i;
      int n;

      //remove patterns that matched too few lines
      it = result.iterator();
      LogPattern lp;
      while (it.hasNext())
      {
         lp = (LogPattern) it.next();
         // Math.min caps the threshold at 1, so only patterns with no matching lines are dropped;
         // with 0 lines nothing is dropped.
         if (lp.matchingLines.size() < Math.min(1, 0.02 * pd.getNumberOfLines()))
         {
            it.remove();
         }
      }

      //remove unimportant tokens from every pattern
      it = result.iterator();
      while (it.hasNext())
      {
         lp0 = (LogPattern) it.next();
         lp0.removeTokens(pd);
      }

      //now traverse every signature (pattern) and merge those that can be merged
      i = 1;
      n = result.size(); // result list size before merging
      // After a merge the size shrinks and i stays, so the entry that moved into position i is
      // tried as well.
      while (i < n)
      {
         int j2 = updateResultList(i, true, pd, false);
         if (j2 < i)
         {
            n--;
         }
         else
         {
            i++;
         }
      }

      //translate result pattern to readable form
      translate();

      //now sort resulting signatures to patternTree for better manipulation by other submodules
      if (!pd.isMultiLine())
      {
         // Only single-line results are reordered; multi-line output keeps detection order for
         // prepareResult.
         it = result.iterator();
         Tree tree = new Tree();
         TreeNode n0;
         LogPattern lpi1;
         LogPatternInserter inserter = new LogPatternInserter();
         while (it.hasNext())
         {
            lpi1 = (LogPattern) it.next();
            n0 = new TreeNode(lpi1, new ArrayList(), null, tree.getSize());
            tree.insertNode(n0, inserter);
         }

         ArrayList nodeList = new ArrayList();
         tree.toList(tree.getRoot(), nodeList);
         // An empty tree leaves the list as it was.
         if (!nodeList.isEmpty())
         {
            ArrayList tempResult = new ArrayList();

            Iterator trit = nodeList.iterator();
            while (trit.hasNext())
            {
               tempResult.add((LogPattern) ((TreeNode) trit.next()).getElement());
            }
            result = tempResult;
         }

         // Collections.sort is stable, so the tree order breaks ties left by lpc.
         Collections.sort(result, LogPattern.lpc);
      } //ends if(!pd.isMultiLine())
   } //end of method rescan

   /**
    * Translates all patterns.
    *
    */
   public void translate()
   {
      Iterator it;
      LogPattern lp;
      it = result.iterator();
      int i = 0;
      while (it.hasNext())
      {
         lp = (LogPattern) it.next();
         lp.translatePattern();

      }
   } //end of method translate    

   public String toString()
   {
      return result.toString();
   }

   Tree getPatternTree()
   {
      //creates pattern tree for this output
      Tree tree = new Tree();
      Iterator it = result.iterator();
      LogPattern pattern;
      while (it.hasNext())
      {
         pattern = (LogPattern) it.next();

      }
      return tree;
   }

   void printOutput()
   {
      Iterator it = result.iterator();
      int i = 1;
      while (it.hasNext())
      {
         System.out.println("PatternOutput.printOutput(): " + (i++));
         System.out.println(LogPattern.toHtmlString(String.valueOf(it.next())));
      }
   } //end of method printOutput

   public Object clone()
   {
      PatternOutput out = new PatternOutput();
      // Only the list is new; the LogPattern objects are shared with this output.
      ArrayList list = (ArrayList) result.clone();
      out.setResult(list);
      out.numberOfReadLines = this.numberOfReadLines;
      return out;
   } //end of method clone

}
