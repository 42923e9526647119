/*
 * Looks up layout, view and raw resource ids by name at runtime with Resources.getIdentifier in
 * the context's own package, so callers use name strings instead of R constants; an unknown name
 * yields 0.
 */
package welteVan.extension;

import android.content.Context;

public class ResourceUtils {

	public static int getLayoutId(Context paramContext,String strLayoutName)
	{
		int layoutId = paramContext.getResources().getIdentifier(strLayoutName, "layout", paramContext.getPackageName()); 
		return layoutId;
	}

	public static int getViewId(Context paramContext,String strViewName)
	{
		int viewId = paramContext.getResources().getIdentifier(strViewName, "id", paramContext.getPackageName()); 
		return viewId;
	}
	public static int getRawId(Context paramContext,String strRawName)
	{
		int rawId = paramContext.getResources().getIdentifier(strRawName, "raw", paramContext.getPackageName()); 
		return rawId;
	}

}
