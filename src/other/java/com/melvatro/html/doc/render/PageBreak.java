/*
 * Represents a page break in the box tree and records its effect as page-break parts on the
 * renderer. The constructor turns two style lengths into a point threshold, and a positive
 * threshold makes the break pending. A pending break adds no part in the format branch of
 * renderToPage; splitAcrossPage adds one later, only when less than the threshold remains.
 * renderToPage also applies page-format changes, and render applies rotation, format reset and
 * continuous-mode new pages at draw time. The box has no children, no width, and always reports
 * itself empty.
 */
package com.melvatro.html.doc.render;

import com.melvatro.PageSize;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.render.to.RenderTags.RenderPart;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point2;

import java.io.IOException;
import java.util.List;

/**
 * Html page break.
 * <br/>With a break threshold set, the break is only made when less than that space is left below.
 */
public final class PageBreak extends PageBlockBox implements Sized {
	
  private int breakThreshold;  
  
  private boolean pendingBreak;
  
  public PageBreak(HtmlElement element)
  {
        super(element);
        Length ifBelow=element.getStyle().getLength("if-below-less", 0),
        	ifBelowTop=element.getStyle().getLength("ifspacebelowlessthan", 0);
        // The larger of the two lengths wins, e.g. 40pt and 0 give a threshold of 40; when both
        // are zero the threshold is 0 and the break is unconditional.
        breakThreshold=Math.max(ifBelow.toPoints(1,element),ifBelowTop.toPoints(1,element));
        pendingBreak=breakThreshold>0;
  }

  @Override
  public LayoutBreak renderToPage(Node.LayoutContext context) throws IOException {
    RenderTags stag = getRenderer();
    this.position=new Point2(0,0);
    
    // get the page format attribute
    String pageFormat;
    pageFormat = this.element.getStyle().getString("pageformat", "").toLowerCase();

    // unless the default format is requested, switch to the given page format
    if ((pageFormat.indexOf(CssValue.DEFAULT.toString()) < 0) 
    	&& (this.element.getStyle().getKeyword("htmlwidth") != CssValue.DEFAULT)
    ) { 
      PageSize pageSize=null;
      
      Length htmlWidth = this.element.getStyle().getLengthOrNull("htmlwidth");
      String[] params = pageFormat.split(",");
      
      
      // At most the first two comma-separated parts are tried, and parts naming rotate, landscape
      // or portrait are skipped, so for "rotate,X" only X is parsed and the first successful parse
      // ends the loop.
      for(int i=0;(i<Math.min(2,params.length));i++){
      	if(
      		(params[i].indexOf(CssValue.ROTATE.toString())<0)  					
      		&&(params[i].indexOf(CssValue.LANDSCAPE.toString())<0)
      		&&(params[i].indexOf(CssValue.PORTRAIT.toString())<0)
      		
      	){
      		try {
      			pageSize=PageSize.getInstance(params[i]);
				break;
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// A part that fails to parse is reported and the loop moves on, so pageSize stays
				// null when no part parses.
				e.printStackTrace();
			}
      	}
      }

      // Only an unconditional break adds its part here, carrying the size, the rotate, landscape
      // and portrait flags and the HTML width; a pending break is left to splitAcrossPage.
      if (!pendingBreak) {
        
        stag.addPart(
        	createPageBreakPart(
        		true, 
        		0, 
                pageSize, 
                pageFormat.indexOf(CssValue.ROTATE.toString()) >= 0, 
                pageFormat.indexOf(CssValue.LANDSCAPE.toString()) >= 0, 
                pageFormat.indexOf(CssValue.PORTRAIT.toString()) >= 0, 
                htmlWidth, 
                breakThreshold
        	)
        );
	      
	 }

	      // Rotation and HTML width are changed only in paged mode: a relative width resets the
	      // HTML width, and an absolute one is set in points.
	      if (!stag.isContinuousMode()) {
	      if (pageFormat.indexOf(CssValue.ROTATE.toString()) >= 0) {
	          stag.rotatePage();
	      }
	      if (htmlWidth!=null && !htmlWidth.isAuto()){
	          if (htmlWidth.isRelative()){
	              stag.resetHtmlWidth();
	        } else {
	        	stag.setHtmlWidth(htmlWidth.toPoints(1, this.element));
	          }
	      }
	    }

    } else {
        // In the default case a part with no size or orientation flags and a width of -1 units is
        // always added, and then the page format and HTML width are reset.
        stag.addPart(createPageBreakPart(true, 0, null, false, false, false, getUnits().toLength(-1), breakThreshold));
    	stag.resetPageFormat();
    	stag.resetHtmlWidth();
    }
    
    
    
    return  LayoutBreak.DEFAULT;
  }

  @Override
  public Node addChild(Node paramNode){
  	return null;
  }
  
  @Override
  public int childCount() {
    return 0;
  }
  

  @Override
  public boolean isEmpty() throws IOException {
    return true;
  }

  @Override
  public char getSpaceChar() {
    return ' ';
  }

  @Override
  public LayoutBreak render() throws IOException {
    PageRenderer rnd = (PageRenderer)getRenderer();
    // The break acts only in continuous mode or when the current y is below 1, so a break already
    // at the top of a page does nothing.
    if ((rnd.isContinuousMode()) || (rnd.getY() > 1.0F)) {

      CssValue brType = this.element.getStyle().getCssValue("pageformat");

      if (brType==CssValue.ROTATE){
      	rnd.rotatePage();	
      }else if(brType==CssValue.DEFAULT){
    	  rnd.resetPageFormat();
      }else if(rnd.isContinuousMode()&&(breakThreshold==0)){
    	  rnd.newPage();
      }
        
      // A non-pending break in paged mode returns a LayoutBreak of 1; pending breaks and
      // continuous mode return the default.
      if(pendingBreak||rnd.isContinuousMode()){
    	  return LayoutBreak.DEFAULT;  
      } else {
    	  return new LayoutBreak(1,rnd);
      }
    }
    return LayoutBreak.DEFAULT;
  }

  @Override
  public int getAbsoluteTop() {
    return this.context.getTop();
  }

  @Override
  public int computeLineCount(RenderPart tag) {
    return getRenderer().getLineCount();
  }

	
  
  @Override
  public LayoutBreak splitAcrossPage(
	final List<RenderPart> tagList, 
	final int yTopMargin, 
	final int nBottomMargin
 ) {
    LayoutBreak res = LayoutBreak.DEFAULT;
    if (pendingBreak) { 
      PageRenderer rnd = (PageRenderer)this.getRenderer();
      rnd.pushPosition(position);
      // The break fires when the remaining space is under the threshold, e.g. y 700 plus threshold
      // 50 gives 750, which exceeds a bottom margin of 720 with a y offset of 0.
      if (rnd.getY() + breakThreshold > nBottomMargin + rnd.getYOffset()) {
    	  
    	RenderPart rtag = null;
      	
      	// In paged mode, outside table cells and with a threshold and a parent, the break part
      	// built by the enclosing block at its block width is preferred; otherwise the break's own
      	// part is used.
      	if(
     		(!rnd.isContinuousMode())
     		&&(!rnd.isInsideTableCell())
     		&&(breakThreshold>0)
     		&&(getParent()!=null)
     	)
      	{
      		PageBlockBox pageBlockBox=getParent().findBlockFor((Inline) this); 
      		
      		// prefer a break part built by the enclosing block
      		if(pageBlockBox!=null)
      		{
      			rtag=pageBlockBox.createBreakPart(true,pageBlockBox.getBlockWidth());
      		}
      	}
      	
      	if(rtag==null){
          rtag = this.createBreakPart(true, 0);    		
      	}
      
        // The part is added only if the renderer does not already hold it, and then pendingBreak
        // is cleared so later splits skip this break.
        if (!rnd.hasPart(rtag)){
          tagList.add(rtag);
          res=new LayoutBreak(1,rnd);
          pendingBreak=false;
        }
      }
      rnd.popPosition();
    }
    return res;
  }

  public boolean isZeroThreshold() {
	  return breakThreshold==0;
  }

  public boolean hasMinSpace() {
	  return breakThreshold > 0; 
  }
  

  @Override
  public int getBaselineShift(final RenderTags paramRenderTags) {
    return 0;
  }

  @Override
  public float getLayoutWidth() {
    return 0;
  }

  /**
   * The break takes no width, so the x offset is ignored.
   */
  @Override
  public void setOffsetX(float h) {

  }

  @Override
  public void setContext(final Context c) {
    this.context = c;
  }
  
}
