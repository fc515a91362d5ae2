/*
 * Keeps an ordered array of page paths and a current position, so callers can ask for the page
 * before or after it. setPages rebuilds an index from each page's id to its array slot and resets
 * the position. The id is the last path segment with any query string removed. addPage and
 * removePageById build a new array, pass it through setPages and then restore the position, which
 * keeps the index in step with the array.
 */
package zalmerio.eye.admin.builders;

import java.util.HashMap;

/**
 * The class has management capabilities for a pages list with back and forward navigation.
 * 
 */
public class AdminUIController
{
  protected String[] pages;
  /**
   * When two pages share an id, the id maps to the later index, because later puts replace earlier
   * ones.
   */
  protected HashMap idsToPage = new HashMap();

  /**
   * -1 means there are no pages. setPosition does not check the range; a position out of range
   * just makes the page getters return null.
   */
  protected int position = -1;


  public AdminUIController()
  {
  }
  
  public AdminUIController(String[] pages)
  {
    setPages(pages);
  }


  public void setPages(String[] pages)
  {
    this.pages = pages;
    this.idsToPage.clear();
    if (pages != null && pages.length > 0)
    {
      this.position = 0;
      for (int i = 0; i < pages.length; i++)
      {
        this.initPage(pages[i], i);
      }
    }
    else
    {
      this.position = -1;
    }
  }


  protected void initPage(String page, int index)
  {
    String pageId = getPageId(page);
    if (pageId != null && pageId.length() > 0)
    {
      this.idsToPage.put(pageId, new Integer(index));
    }
  }


  /**
   * Example: "admin/edit.jsp?id=3" first loses "?id=3" and then everything up to the last slash,
   * giving "edit.jsp". A "?" at index 0 is not stripped.
   */
  protected String getPageId(String page)
  {
    int index = page.indexOf("?");
    if (index > 0)
    {
      page = page.substring(0, index);
    }
    index = page.lastIndexOf("/");
    if (index >= 0)
    {
      page = page.substring(index + 1);
    }

    return page;
  }


  public int getPagesCount()
  {
    return this.pages == null ? 0 : this.pages.length;
  }


  public String getPageAt(int index)
  {
    return this.pages == null || index < 0 || index >= this.pages.length ? null : this.pages[index];
  }


  public int getCurrentPosition()
  {
    return this.position;
  }


  public void setPosition(int position)
  {
    this.position = position;
  }


  public void updatePageId(String pageId)
  {
    int pos = this.getPageIndex(pageId);
    if (pos >= 0)
    {
      this.setPosition(pos);
    }
  }


  public int getPageIndex(String pageId)
  {
    Integer positionInt = (Integer) this.idsToPage.get(pageId);
    if (positionInt != null)
    {
      return positionInt.intValue();
    }
    return -1;
  }


  public boolean containsPageById(String pageId)
  {
    return this.idsToPage.containsKey(pageId);
  }


  /**
   * Inserts the page just after the current one. Example: pages [a,b,c] at position 1 give pos 2
   * and the array [a,b,x,c]. setPages resets the position to 0 and it is set back to 1, so the
   * current page is unchanged and getForwardPage returns x. A page whose id is already present is
   * ignored.
   */
  public void addPage(String page)
  {
    String pageId = this.getPageId(page);
    if (pageId != null && !this.containsPageById(pageId))
    {
      int pos = 0;
      if (this.position >= 0)
      {
        pos = this.position + 1;
      }

      String[] newPages = new String[this.pages.length + 1];
      System.arraycopy(this.pages, 0, newPages, 0, pos);
      newPages[pos] = page;
      System.arraycopy(this.pages, pos, newPages, pos + 1, this.pages.length - pos);

      this.setPages(newPages);
      this.setPosition(pos - 1);
    }
  }


  public void removePageById(String pageId)
  {
    if (pageId != null)
    {
      if (this.containsPageById(pageId))
      {
        int currPos = this.position;
        int pos = this.getPageIndex(pageId);
        if (pos >= 0)
        {
          String[] newPages = new String[this.pages.length - 1];
          System.arraycopy(this.pages, 0, newPages, 0, pos);
          System.arraycopy(this.pages, pos + 1, newPages, pos, this.pages.length - pos - 1);

          this.setPages(newPages);
          // setPages reset the position to 0, so the old position is restored, moved back by one
          // when the removed page was at or before it. Example: [a,b,c] at 2 with b removed gives
          // [a,c] at 1, still on c.
          if (currPos >= pos && currPos > 0)
          {
            this.setPosition(currPos - 1);
          }
          else
          {
            this.setPosition(currPos);
          }
        }
      }
    }
  }


  /**
   * Returns null on the first page or when there are no pages, through getPageAt's range check.
   */
  public String getBackwardPage()
  {
    return this.getPageAt(this.position - 1);
  }


  public String getForwardPage()
  {
    return this.getPageAt(this.position + 1);
  }

}
