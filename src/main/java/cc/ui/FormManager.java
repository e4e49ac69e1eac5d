/*
 * Keeps form definitions and live form instances, builds Android view trees for them, and routes
 * value and property reads and writes to a named form or the active one. findOrLoadForm resolves
 * an id against cached instances, then cached definitions, then loads source text; activateForm
 * and showPopup both use it, lay the form out against the screen size, create one view per slot by
 * element type, wrap each in a full-size FrameLayout inside a FormContainer, and queue event
 * actions on exMessageHandler. Activated forms stack on instanceStack for popInstance, and popups
 * stack on popupStack. While a popup is current, its control receives lookups that name no form.
 * Screen size and the message handler must be set before forms are activated.
 */
package cc.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cc.sync.AppClient;
import cc.view.ChartSelectionView;
import cc.view.ChartTabView;
import cc.view.ChartView;
import cc.view.FlowView;
import cc.view.InputView;
import cc.view.PictureView;

import common.util.ObjectStack;
import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.FileCache;
import common.apkinfo.NamedValue;
import common.apkinfo.TextUtils;
import common.ui.IntOffset;
import common.ui.Margin;
import common.ui.view.Dimension;
import common.ui.view.DimensionUnit;
import common.ui.view.PropertyHolder;
import common.ui.view.SizeProvider;
import common.ui.view.ViewBase;

import java.util.ArrayList;
import java.util.Iterator;

import map.view.MapView;

public class FormManager
{
	/**
	 * Guards the lists, stacks and current pointers. findForm and getActiveInstance take no lock
	 * themselves; the public methods that hold it call them inside it.
	 */
	protected Object lock = new Object( );
	/**
	 * FormLayout objects cached by id. Only loads whose source is marked as existing (app store or
	 * file cache) are added here.
	 */
	protected ArrayList formDefinitions;
	/**
	 * Control instances matched by form id plus name in findOrLoadForm. findForm checks only the
	 * form, so with several names of one form the earliest registered instance wins.
	 */
	protected ArrayList formInstances;
	/**
	 * Set by updateActivePage to the active control's name.
	 */
	protected String currentPageName;
	/**
	 * The active form's "ActivatedPage" view value, filled lazily by getActivePage.
	 */
	protected String activePageName;
	/**
	 * Container last returned by activateForm or showPopup; closePopup and popInstance leave it as
	 * it is.
	 */
	protected FormContainer currentView;
	/**
	 * Form last activated or restored by popInstance. getActiveInstance prefers the current
	 * popup's control over it.
	 */
	protected Control activeInstance;
	/**
	 * Last popup shown, or the top of popupStack after closePopup.
	 */
	protected PopupDialog currentPopup;
	/**
	 * Forms left behind by activateForm, popped by popInstance; created with capacity 32.
	 */
	protected ObjectStack instanceStack;
	protected ObjectStack popupStack;
	/**
	 * Queue for event actions, also handed to each property-holding view as "ExMessageHandler".
	 * Until it is set, findOrLoadForm and activateForm return null.
	 */
	protected DelayedHandler exMessageHandler;
	protected int screenWidth;
	protected int screenHeight;
	protected Margin screenBounds;
	/**
	 * Passed to Dimension.resolve for the "_FormWidth" and "_FormHeight" values in showPopup; both
	 * resolvers are built around this manager.
	 */
	protected SizeProvider widthResolver;
	protected SizeProvider heightResolver;

	
	/**
	 * Copies an element's screen rectangle, ids, padding, colour, font, shape and styles into a
	 * view's property holder. When exportActions is set, each non-null ActionItem in the holder's
	 * children is copied and expanded by the form, then sent as its own "action" property. Returns
	 * true only when target and elementHolder are both non-null. Callers pass their firstTime
	 * flag, so actions go out only when a container is first built.
	 */
	public static boolean exportFormState( String formId, FormLayout form, PropertyHolder target, ElementHolder elementHolder, boolean exportActions )
	{
		boolean solved = false;
		if ( target != null && elementHolder != null )
		{
			// Origin is the bounds offset by padding, and size is the bounds size. For example,
			// bounds left 10, top 20, width 100, height 50 with paddingLeft 4 and paddingTop 2
			// give Rect(14, 22, 114, 72), matching the margins placeControl uses.
			Rect screenRect = new Rect( elementHolder.element.paddingLeft + elementHolder.element.bounds.left, elementHolder.element.paddingTop + elementHolder.element.bounds.top, elementHolder.element.bounds.width( ) + elementHolder.element.paddingLeft + elementHolder.element.bounds.left, elementHolder.element.bounds.height( ) + elementHolder.element.paddingTop + elementHolder.element.bounds.top );
			target.setProperty( "ScreenRect", screenRect );
			target.setProperty( "FormId", formId );
			target.setProperty( "ViewId", elementHolder.element.name );
			target.setProperty( "Margin", elementHolder.element.padding );
			target.setProperty( "BkColor", Integer.valueOf( elementHolder.element.bkColor ) );
			target.setProperty( "BkFace", elementHolder.element.font );
			target.setProperty( "BkBorder", elementHolder.element.shape );
			target.setProperty( "Styles", elementHolder.element.actions );
			if ( exportActions )
			{
				Iterator property = elementHolder.children.iterator( );
				while ( property.hasNext( ) )
				{
					ActionItem action = (ActionItem)property.next( );
					if ( action != null )
					{
						// Working on a copy keeps the stored action's raw tokens, so another
						// instance or a later export can expand them again.
						ActionItem cloned = action.copy( );
						cloned.tag = form.expandTokens( action.tag );
						cloned.value = form.expandTokens( action.value );
						cloned.target = form.expandTokens( action.target );
						cloned.attrText = form.expandTokens( action.attrText );
						cloned.parentId = form.expandTokens( action.parentId );
						// Attributes are initialised only after the five fields are expanded, so
						// they are built from the expanded text.
						cloned.initAttributes( );
						// Copies whose expanded tag is null or empty are dropped.
						if ( cloned.tag != null && cloned.tag.length( ) > 0 )
							target.setProperty( "action", cloned );
					}
				}
			}
			solved = true;
		}
		return solved;
	}

	/** The form's action for the event (OnLoaded, OnGotFocus) with this instance's values ({#Value:key#}) filled in. */
	protected ActionItem eventAction( Control control, String name, EventType type )
	{
		// putKey runs before the expansion so the tokens are filled in for this name. The handler
		// is copied so the stored one keeps its tokens. Only value and target are expanded here,
		// while exportFormState also expands tag, attrText and parentId.
		ActionItem action = control.getEventHandler( type );
		if ( action == null )
			return null;
		control.form.putKey( name );
		action = action.copy( );
		action.value = control.form.expandTokens( action.value );
		action.target = control.form.expandTokens( action.target );
		return action;
	}

	/**
	 * Starts with no forms, no active instance or popup, zero screen size, and two stacks of
	 * capacity 32. Until the screen size is set, activated forms are laid out with a maximum of
	 * zero.
	 */
	public FormManager( )
	{
		this.currentPageName = null;
		this.activePageName = null;
		this.currentView = null;
		this.activeInstance = null;
		this.currentPopup = null;
		this.instanceStack = new ObjectStack( 32 );
		this.popupStack = new ObjectStack( 32 );
		this.exMessageHandler = null;
		this.screenWidth = 0;
		this.screenHeight = 0;
		this.screenBounds = new Margin( 0, 0, 0, 0, 0, 0 );
		this.widthResolver = new ScreenWidthProvider( this );
		this.heightResolver = new ScreenHeightProvider( this );
		this.formDefinitions = new ArrayList( 32 );
		this.formInstances = new ArrayList( 64 );
		this.formDefinitions.clear( );
		this.formInstances.clear( );
	}
	
	/**
	 * Only the two lists are emptied. The stacks, activeInstance, currentPopup and currentView
	 * keep their references.
	 */
	public void clear( )
	{
		this.formDefinitions.clear( );
		this.formInstances.clear( );
	}
	
	/**
	 * Becomes the form maxWidth in activateForm, the default popup width, and the reference for
	 * popup placement and edge clamping.
	 */
	public void setScreenWidth( int screenWidth )
	{
		this.screenWidth = screenWidth;
	}
	
	/**
	 * Height counterpart of setScreenWidth; popup placement also compares touch positions against
	 * its thirds.
	 */
	public void setScreenHeight( int screenHeight )
	{
		this.screenHeight = screenHeight;
	}
	
	public void setExMessageHandler( DelayedHandler exMessageHandler )
	{
		this.exMessageHandler = exMessageHandler;
	}
	
	/**
	 * Wraps the slot's view in a new full-size FrameLayout and positions it there with left and
	 * top margins and an explicit size. Each call adds a fresh wrapper, so the slot appears above
	 * those placed before it. Returns false when the holder or its view is null. formContainer
	 * must be non-null, because it is used after the null check.
	 */
	protected boolean placeControl( ElementHolder elementHolder, FormContainer formContainer, Context context, int rectAlpha )
	{
		boolean solved = false;
		if ( elementHolder != null && elementHolder.view != null )
		{
			int left = elementHolder.element.paddingLeft + elementHolder.element.bounds.left;
			int top = elementHolder.element.paddingTop + elementHolder.element.bounds.top;
			int width = elementHolder.element.bounds.width( );
			int height = elementHolder.element.bounds.height( );
			FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams( width, height );
			viewLayout.gravity = Gravity.LEFT | Gravity.TOP;
			viewLayout.leftMargin = left;
			viewLayout.topMargin = top;
			FrameLayout canvas = new FrameLayout( context );
			canvas.setLayoutParams( new ViewGroup.LayoutParams( -1, -1 ) );
			android.view.ViewParent container = elementHolder.view.getParent( );
			// A view that already has a parent comes from an earlier placement. It is detached,
			// and its old wrapper is removed from the container, so re-placing neither leaves
			// stale wrappers nor triggers Android's IllegalStateException for adding a child that
			// already has a parent.
			if ( container != null && container instanceof android.view.ViewGroup )
			{
				( (android.view.ViewGroup)container ).removeView( elementHolder.view );
				if ( formContainer != null )
					formContainer.removeView( (android.view.ViewGroup)container );
			}
			canvas.addView( elementHolder.view, viewLayout );
			// Inserted at index 0 and then brought to the front, which moves it to the end of the
			// child list and the top of the drawing order.
			formContainer.addView( canvas, 0 );
			formContainer.bringChildToFront( canvas );
			if ( elementHolder.view instanceof PropertyHolder )
			{
				// Same rectangle that exportFormState sends, refreshed after placement.
				Rect screenRect = new Rect( left, top, left + width, top + height );
				( (PropertyHolder)elementHolder.view ).setProperty( "ScreenRect", screenRect );
			}
			solved = true;
		}
		return solved;
	}
	
	protected Control findOrLoadForm( String id, String name, Context context, ActionItem onLoader )
	{
		Control foundControl = null;
		FormLayout foundForm = null;
		// forms given directly or taken from the session are not cached
		boolean exists = true;
		synchronized( this.lock )
		{
			// Returning inside the synchronized block still releases the lock.
			if ( id == null || this.exMessageHandler == null )
				return null;
			Iterator iterator = this.formInstances.iterator( );
			while ( iterator.hasNext( ) )
			{
				Control childControl = (Control)iterator.next( );
				if ( childControl.isInForm( id ) && childControl.matchesName( name ) )
				{
					foundForm = childControl.form;
					foundControl = childControl;
					break;
				}
			}
			if ( foundControl != null )
			{
				// A reused instance keeps its container and views. Only its value for name is
				// refreshed.
				foundControl.form.putValueFromText( name, true );
				return foundControl;
			}
			if ( foundForm == null )
			{
				Iterator loader = this.formDefinitions.iterator( );
				while ( loader.hasNext( ) )
				{
					FormLayout defForm = (FormLayout)loader.next( );
					if ( defForm.isName( id ) )
					{
						foundForm = defForm;
						break;
					}
				}
				if ( foundForm == null )
				{
					String formValue = null;
					// For "direct:" ids, name carries the form text itself and is then cleared, so
					// the resulting Control's name is empty.
					if ( id.startsWith( "direct:" ) )
					{
						exists = false;
						formValue = name;
						name = "";
					}
					else if ( id.startsWith( "session:" ) )
					{
						// Eight characters is the length of "session:". For example, "session:abc"
						// reads session key "abc".
						String tempKey = id.substring( 8 );
						formValue = (String)AppClient.sessionStore.get( tempKey );
						exists = false;
					}
					else
					{
						// For example, id "orders" reads app store key "forms/orders".
						String tempKey = String.format( "forms/%s", id );
						formValue = (String)AppClient.appStore.get( tempKey );
						if ( formValue != null )
						{
							exists = true;
						}
						else
						{
							// File cache fallback. If it yields nothing, formValue stays null and
							// nothing is loaded or cached.
							NamedValue fileOption = FileCache.readCached( String.format( "efile://%s", id ), "", false );
							if ( fileOption != null )
								formValue = fileOption.value;
							exists = true;
						}
					}
					if ( formValue != null )
					{
						FormLayout modForm = new FormLayout( id );
						if ( modForm.loadForm( formValue, name ) )
						{
							// Forms from "direct:" or "session:" ids are never cached, so each
							// lookup loads them again.
							if ( exists )
								this.formDefinitions.add( modForm );
							foundForm = modForm;
						}
					}
				}
			}
			if ( foundForm != null )
			{
				// A new Control is built on the found layout when no instance matched this name.
				// enabled starts true, so activateForm builds its views.
				foundControl = new Control( this, foundForm );
				foundControl.enabled = true;
				foundControl.name = name;
				// Uncached controls are not registered, so findForm and the name-based methods
				// cannot reach them later.
				if ( exists )
				{
					this.formInstances.add( foundControl );
				}
			}
		}
		return foundControl;
	}
	
	/**
	 * Makes a form the active one and returns its container, or null. Steps: find or load the
	 * form; queue the previous form's OnLostFocus; record its source path; create the container on
	 * first use; rebuild views while enabled; queue OnLoaded; then queue OnGotFocus, push the
	 * previous form and set currentView. A cached instance whose views were already built skips
	 * the rebuild and returns its existing container.
	 */
	public ViewGroup activateForm( final String id, final String name, final Context context, final boolean applyEventHandler )
	{
		synchronized( this.lock )
		{
			if ( id == null || this.exMessageHandler == null )
				return null;
			// Captured before activeInstance is replaced, so the lost-focus action and the later
			// push both refer to the form being left.
			Control prevInstance = this.activeInstance;
			ActionItem onLoader = null;
			if ( applyEventHandler )
				onLoader = new ActionItem( "", "Form.Activate", id, name );
			Control control = this.findOrLoadForm( id, name, context, onLoader );
			if ( control == null )
				return null;
			this.activeInstance = control;
			if ( prevInstance != null )
			{
				// Queued as stored, not through eventAction, so its tokens are not expanded.
				final ActionItem onLostFocusItem = prevInstance.getEventHandler( EventType.OnLostFocus );
				if ( onLostFocusItem != null )
				{
					this.exMessageHandler.enqueue( 30, onLostFocusItem, 0 );
				}
			}
			AppClient.appStore.put( "ActivatedFormTitle", this.activeInstance.form.sourcePath );
			FormContainer formContainer = (FormContainer)this.activeInstance.tag;
			boolean firstTime = false;
			// First use: the container fills its parent (-1 is MATCH_PARENT). enabled is set so
			// the build below runs.
			if ( formContainer == null )
			{
				formContainer = new FormContainer( context );
				formContainer.setLayoutParams( new ViewGroup.LayoutParams( -1, -1 ) );
				this.activeInstance.tag = formContainer;
				this.activeInstance.enabled = true;
				firstTime = true;
			}
			// enabled acts as a build flag. It is set when a Control or its container is created
			// and cleared once the build finishes, so later activations reuse the views.
			if ( this.activeInstance.enabled )
			{
				this.activeInstance.form.maxWidth = this.screenWidth;
				this.activeInstance.form.maxHeight = this.screenHeight;
				this.activeInstance.form.layout( (Paint)null );
				Iterator gi = this.activeInstance.form.slots.iterator( );
				while ( gi.hasNext( ) )
				{
					ElementHolder elementHolder4 = (ElementHolder)gi.next( );
					View view = null;
					// Each build creates fresh views and replaces any earlier one. A type outside
					// this list leaves the slot's view null, and placeControl then skips it.
					if ( elementHolder4.element.matchesType( "Chart" ) )
						view = new ChartView( context, null );
					else if ( elementHolder4.element.matchesType( "ChartTab" ) )
						view = new ChartTabView( context, null );
					else if ( elementHolder4.element.matchesType( "ChartFlow" ) )
						view = new FlowView( context, null );
					else if ( elementHolder4.element.matchesType( "ChartSelection" ) )
						view = new ChartSelectionView( context, null );
					else if ( elementHolder4.element.matchesType( "Map" ) )
						view = new MapView( context, null );
					else if ( elementHolder4.element.matchesType( "Input" ) )
						view = new InputView( context, null );
					else if ( elementHolder4.element.matchesType( "Picture" ) )
						view = new PictureView( context, null );
					elementHolder4.view = view;
				}
				// The container is emptied before the new views are placed.
				formContainer.removeAllViews( );
				gi = this.activeInstance.form.slots.iterator( );
				while ( gi.hasNext( ) )
				{
					ElementHolder elementHolder4 = (ElementHolder)gi.next( );
					if ( elementHolder4.view != null && elementHolder4.view instanceof PropertyHolder )
					{
						PropertyHolder viewPropertyHolder = (PropertyHolder)elementHolder4.view;
						viewPropertyHolder.setProperty( "ExMessageHandler", this.exMessageHandler );
						viewPropertyHolder.setProperty( "ExParentView", formContainer );
						// firstTime limits action export to the build that created the container.
						exportFormState( id, this.activeInstance.getForm( ), viewPropertyHolder, elementHolder4, firstTime );
					}
					this.placeControl( elementHolder4, formContainer, context, 100 );
				}
				this.activeInstance.enabled = false;
				// OnLoaded is queued only on a build, while OnGotFocus below is queued on every
				// activation.
				ActionItem onLoadedItem = eventAction( this.activeInstance, name, EventType.OnLoaded );
				if ( onLoadedItem != null )
					this.exMessageHandler.enqueue( 30, onLoadedItem, 0 );
			}
			this.activeInstance.form.putKey( name );
			final ActionItem onGotFocusItem = eventAction( this.activeInstance, name, EventType.OnGotFocus );
			if ( onGotFocusItem != null )
			{
				this.exMessageHandler.enqueue( 30, onGotFocusItem, 0 );
			}
			// The form left behind is kept for Back (popInstance), unless the same one is shown again.
			if ( prevInstance != null && !prevInstance.matches( control ) )
			{
				this.instanceStack.push( prevInstance );
			}
			this.currentView = formContainer;
			return formContainer;
		}
	}
	
	/**
	 * Loads a form into a PopupDialog and returns the panel, or null. Size comes from "_FormWidth"
	 * and "_FormHeight", defaulting to the screen. Existing views are reused and missing ones
	 * created. Wrap-content slots take their view's content size, the form is laid out a second
	 * time, and the popup is placed near "TouchedRect" before being pushed on popupStack. The
	 * handler is not checked here, but findOrLoadForm returns null without it.
	 */
	public ViewGroup showPopup( final String id, final String name, final Context context, final PopupDialog popupTarget, final boolean applyEventHandler, final boolean displayModel )
	{
		synchronized( this.lock )
		{
			FormContainer outerPanel = null;
			if ( id == null || context == null || popupTarget == null )
				return null;
			ActionItem onLoader = null;
			if ( applyEventHandler )
				onLoader = new ActionItem( "", "Form.Popup", id, name );
			Control control = this.findOrLoadForm( id, name, context, onLoader );
			if ( control == null )
			{
				Log.w( "PopForm", String.format( "failed to load %s", id ) );
				return null;
			}
			int popupWidth = this.screenWidth;
			int popupHeight = this.screenHeight;
			if ( control.form.values != null )
			{
				Iterator values = control.form.values.iterator( );
				while ( values.hasNext( ) )
				{
					NamedValue value = (NamedValue)values.next( );
					if ( value.matchesKey( "_FormWidth" ) )
					{
						// "_FormWidth" is resolved through widthResolver. A wrap-content
						// "_FormHeight" becomes -1 and is later replaced by the laid-out form
						// height.
						Dimension dimension = new Dimension( value.value );
						popupWidth = dimension.resolve( this.widthResolver );
					}
					else if ( value.matchesKey( "_FormHeight" ) )
					{
						Dimension dimension = new Dimension( value.value );
						popupHeight = dimension.resolve( this.heightResolver );
						if ( dimension.getUnit( ) == DimensionUnit.WRAP_CONTENT )
							popupHeight = -1;
					}
				}
			}
			// One panel per control is kept in control.tag. OnLoaded is queued only when the panel
			// is first created, before the slots are built.
			outerPanel = (FormContainer)control.tag;
			boolean firstTime = false;
			if ( outerPanel == null )
			{
				outerPanel = new FormContainer( context );
				outerPanel.setLayoutParams( new ViewGroup.LayoutParams( this.screenWidth, this.screenHeight ) );
				control.tag = outerPanel;
				ActionItem onLoadedItem = eventAction( control, name, EventType.OnLoaded );
				if ( onLoadedItem != null )
				{
					this.exMessageHandler.enqueue( 30, onLoadedItem, 0 );
				}
				firstTime = true;
			}
			control.form.putKey( name );
			control.form.maxWidth = popupWidth;
			control.form.maxHeight = popupHeight;
			control.form.layout( (Paint)null );
			Iterator i = control.form.slots.iterator( );
			while ( i.hasNext( ) )
			{
				ElementHolder elementHolder = (ElementHolder)i.next( );
				View view = null;
				// An existing view is kept and sent two messages before reuse, instead of being
				// recreated as activateForm does.
				if ( elementHolder.view != null )
				{
					view = elementHolder.view;
					if ( view instanceof ViewBase )
					{
						( (ViewBase)view ).postMessage( 10008, 0, 0, null, 0 );
						( (ViewBase)view ).postMessage( 10001, 1, 0, null, 0 );
					}
				}
				else
				{
					view = null;
					if ( elementHolder.element.matchesType( "Chart" ) )
						view = new ChartView( context, null );
					else if ( elementHolder.element.matchesType( "ChartTab" ) )
						view = new ChartTabView( context, null );
					else if ( elementHolder.element.matchesType( "ChartFlow" ) )
						view = new FlowView( context, null );
					else if ( elementHolder.element.matchesType( "ChartSelection" ) )
						view = new ChartSelectionView( context, null );
					else if ( elementHolder.element.matchesType( "Map" ) )
						view = new MapView( context, null );
					else if ( elementHolder.element.matchesType( "Input" ) )
						view = new InputView( context, null );
					else if ( elementHolder.element.matchesType( "Picture" ) )
						view = new PictureView( context, null );
					elementHolder.view = view;
				}
			}
			outerPanel.removeAllViews( );
			i = control.form.slots.iterator( );
			while ( i.hasNext( ) )
			{
				ElementHolder elementHolder = (ElementHolder)i.next( );
				if ( elementHolder.view != null )
				{
					if ( elementHolder.view instanceof PropertyHolder )
					{
						PropertyHolder viewPropertyHolder = (PropertyHolder)elementHolder.view;
						viewPropertyHolder.setProperty( "ExMessageHandler", this.exMessageHandler );
						viewPropertyHolder.setProperty( "ExParentView", outerPanel );
						exportFormState( id, control.getForm( ), viewPropertyHolder, elementHolder, firstTime );
					}
					if ( elementHolder.view instanceof ViewBase )
					{
						( (ViewBase)elementHolder.view ).setExMessageHandler( popupTarget.getHandler( ) );
					}
					boolean updatePopupRect = false;
					boolean dummy1 = false;
					boolean dummy2 = false;
					// A wrap-content width or height takes its size from the view's "ContentSize"
					// property. For example, wrap width with ContentSize (120, 40) resolves the
					// width to 120 and leaves the height alone. The view is cast to PropertyHolder
					// without a check, so such a view must be one.
					if ( elementHolder.element.widthSpec != null && elementHolder.element.widthSpec.getUnit( ) == DimensionUnit.WRAP_CONTENT )
					{
						updatePopupRect = true;
						dummy1 = true;
					}
					if ( elementHolder.element.heightSpec != null && elementHolder.element.heightSpec.getUnit( ) == DimensionUnit.WRAP_CONTENT )
					{
						updatePopupRect = true;
						dummy2 = true;
					}
					if ( updatePopupRect )
					{
						IntOffset contentSize = (IntOffset)( (PropertyHolder)elementHolder.view ).getProperty( "ContentSize" );
						if ( contentSize != null )
						{
							if ( dummy1 )
							{
								elementHolder.element.widthSpec.setResolved( contentSize.offsetX );
							}
							if ( dummy2 )
							{
								elementHolder.element.heightSpec.setResolved( contentSize.offsetY );
							}
						}
					}
				}
			}
			// The second layout applies the sizes resolved above. A negative popup size, such as
			// the -1 set for a wrap-content height, is then replaced by the form's laid-out
			// bounds.
			control.form.layout( (Paint)null );
			if ( popupWidth < 0 )
				popupWidth = control.form.bounds.width( );
			if ( popupHeight < 0 )
				popupHeight = control.form.bounds.height( );
			i = control.form.slots.iterator( );
			while ( i.hasNext( ) )
			{
				ElementHolder elementHolder = (ElementHolder)i.next( );
				this.placeControl( elementHolder, outerPanel, context, 100 );
			}
			int left = 0;
			int top = 0;
			// For example, on a 900x1200 screen with a touch rect whose bottom is 300 (below 400,
			// a third of 1200), the popup opens at top 297, just under it. It aligns left if right
			// is under 450, otherwise it ends at the touch's right edge. If the touch top exceeds
			// 800, the popup opens above it. Otherwise it is centred vertically at the touch's
			// left.
			Rect touchedRect = (Rect)AppClient.appStore.get( "TouchedRect" );
			if ( touchedRect != null )
			{
				left = touchedRect.left;
				top = touchedRect.top;
				if ( touchedRect.bottom < this.screenHeight / 3 )
				{
					top = touchedRect.bottom - 3;
					if ( touchedRect.right < this.screenWidth / 2 )
						left = touchedRect.left;
					else
						left = Math.max( 0, touchedRect.right - popupWidth );
				}
				else if ( touchedRect.top > this.screenHeight * 2 / 3 )
				{
					top = Math.max( 0, touchedRect.top - popupHeight + 3 );
					if ( touchedRect.right < this.screenWidth / 2 )
						left = touchedRect.left;
					else
						left = Math.max( 0, touchedRect.right - popupWidth );
				}
				else
				{
					top = ( this.screenHeight - popupHeight ) / 2;
				}
			}
			else
			{
				// With no touch rect, the popup is centred on both axes.
				left = ( this.screenWidth - popupWidth ) / 2;
				top = ( this.screenHeight - popupHeight ) / 2;
			}
			// Shifts the popup back inside the right and bottom edges. These shifts are not
			// clamped at zero.
			if ( left + popupWidth > this.screenWidth )
				left = this.screenWidth - popupWidth;
			if ( top + popupHeight > this.screenHeight )
				top = this.screenHeight - popupHeight;
			popupTarget.setCallback( this.exMessageHandler );
			popupTarget.setPosition( left, top );
			popupTarget.setSize( popupWidth, popupHeight );
			popupTarget.setContentPanel( outerPanel );
			// This control becomes the close listener. closePopup reads its OnLostFocus, and
			// getActiveInstance returns it while this popup is current.
			popupTarget.setOnCloseListener( control );
			final ActionItem onGotFocusItem = eventAction( control, name, EventType.OnGotFocus );
			if ( onGotFocusItem != null )
			{
				this.exMessageHandler.enqueue( 30, onGotFocusItem, 0 );
			}
			if ( displayModel )
			{
				// Modal display dismisses every stacked popup until pop yields null, so the new
				// popup is the only entry afterwards.
				while ( true )
				{
					PopupDialog prevPopup = (PopupDialog)this.popupStack.pop( );
					if ( prevPopup == null )
						break;
					prevPopup.dismiss( );
				}
			}
			this.popupStack.push( popupTarget );
			this.currentPopup = popupTarget;
			this.currentView = outerPanel;
			return outerPanel;
		}
	}
	
	/**
	 * Popup that getActiveInstance defers to.
	 */
	public PopupDialog getCurrentPopup( )
	{
		return this.currentPopup;
	}
	
	public FormContainer getCurrentView( )
	{
		return this.currentView;
	}
	
	/**
	 * Removes the popup from the stack and queues its control's OnLostFocus. currentPopup then
	 * becomes the new top of the stack, and the return value says whether one is set. The dialog
	 * itself is not dismissed here. A null target only re-syncs currentPopup.
	 */
	public boolean closePopup( PopupDialog popupTarget )
	{
		synchronized( this.lock )
		{
			if ( popupTarget != null )
			{
				this.popupStack.removeObject( popupTarget );
				if ( popupTarget.onCloseListener != null )
				{
					final ActionItem onLostFocusItem = popupTarget.onCloseListener.getEventHandler( EventType.OnLostFocus );
					if ( onLostFocusItem != null )
					{
						this.exMessageHandler.enqueue( 30, onLostFocusItem, 0 );
					}
				}
			}
			this.currentPopup = (PopupDialog)this.popupStack.peek( );
			return this.currentPopup != null;
		}
	}
	
	/**
	 * Back navigation. Queues OnLostFocus for the form being left, restores the top of
	 * instanceStack as activeInstance, and returns its container. If pop yields null,
	 * activeInstance is unchanged but the lost-focus action is still queued. OnGotFocus is not
	 * queued here and currentView is not updated. Exceptions are printed and give null.
	 */
	public ViewGroup popInstance( )
	{
		ViewGroup prevForm = null;
		try
		{
			synchronized( this.lock )
			{
				ActionItem onLostFocusItem = null;
				if ( this.activeInstance != null )
					onLostFocusItem = this.activeInstance.getEventHandler( EventType.OnLostFocus );
				Control control = (Control)this.instanceStack.pop( );
				if ( control != null )
				{
					prevForm = (ViewGroup)control.tag;
					this.activeInstance = control;
				}
				if ( onLostFocusItem != null )
				{
					this.exMessageHandler.enqueue( 30, onLostFocusItem, 0 );
				}
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace( );
		}
		return prevForm;
	}
	
	/**
	 * Sends the same message to each visible ViewBase view of the named form, or of the active one
	 * when formName is null. Returns true when a form was found. It runs without the lock.
	 */
	public boolean refreshForm( String formName )
	{
		boolean solved = false;
		Control control = null;
		if ( formName != null )
			control = this.findForm( formName );
		else
			control = this.getActiveInstance( );
		if ( control != null )
		{
			Iterator i = control.form.slots.iterator( );
			while ( i.hasNext( ) )
			{
				ElementHolder elementHolder = (ElementHolder)i.next( );
				if ( elementHolder.view != null && elementHolder.view.getVisibility( ) == View.VISIBLE )
				{
					if ( elementHolder.view instanceof ViewBase )
					{
						( (ViewBase)elementHolder.view ).postSimpleMessage( 10005, null, 0 );
					}
				}
			}
			solved = true;
		}
		return solved;
	}
	
	/**
	 * Invalidates the active form's container and sends each ViewBase view a message whose first
	 * argument is 1 or 0 to match enabled.
	 */
	public boolean setFormEnabled( boolean enabled )
	{
		boolean solved = false;
		synchronized( this.lock )
		{
			Control control = this.getActiveInstance( );
			if ( control != null && control.tag != null )
			{
				solved = false;
				if ( control.tag instanceof View )
					( (View)control.tag ).invalidate( );
				Iterator i = control.form.slots.iterator( );
				while ( i.hasNext( ) )
				{
					ElementHolder elementHolder = (ElementHolder)i.next( );
					if ( elementHolder.view != null && elementHolder.view instanceof ViewBase )
						( (ViewBase)elementHolder.view ).postMessage( 10001, (enabled ? 1 : 0), 0, null, 0 );
				}
			}
		}
		return solved;
	}
	
	/**
	 * Records the active form's name and its "ActivatedPage" view value, and returns the name, or
	 * null when no form is active. A current popup's control counts as the active form.
	 */
	public String updateActivePage( )
	{
		String pageName = null;
		synchronized( this.lock )
		{
			Control control = this.getActiveInstance( );
			if ( control != null )
			{
				pageName = control.getName( );
				this.currentPageName = pageName;
				this.activePageName = control.form.getViewValue( "ActivatedPage" );
			}
		}
		return pageName;
	}
	
	/**
	 * Re-lays out an existing form in place without recreating views. It refreshes wrap-content
	 * sizes from "ContentSize", lays the form out again, then updates each view's position, size
	 * and "ScreenRect". maxWidth and maxHeight keep their last values. Exceptions are printed and
	 * give false.
	 */
	public boolean relayoutForm( String formName )
	{
		boolean solved = false;
		try
		{
			Control control = null;
			if ( formName != null )
				control = this.findForm( formName );
			else
			 	control = this.getActiveInstance( );
			if ( control != null )
			{
				Iterator i;
				for ( i = control.form.slots.iterator( ); i.hasNext( ); )
				{
					ElementHolder elementHolder = (ElementHolder)i.next( );
					if ( elementHolder.view == null )
						continue;
					boolean updatePopupRect = false;
					boolean dummy1 = false;
					boolean dummy2 = false;
					if ( elementHolder.element.widthSpec != null && elementHolder.element.widthSpec.getUnit( ) == DimensionUnit.WRAP_CONTENT )
					{
						updatePopupRect = true;
						dummy1 = true;
					}
					if ( elementHolder.element.heightSpec != null && elementHolder.element.heightSpec.getUnit( ) == DimensionUnit.WRAP_CONTENT )
					{
						updatePopupRect = true;
						dummy2 = true;
					}
					if ( updatePopupRect )
					{
						IntOffset contentSize = (IntOffset)( (PropertyHolder)elementHolder.view ).getProperty( "ContentSize" );
						if ( contentSize != null )
						{
							if ( dummy1 )
								elementHolder.element.widthSpec.setResolved( contentSize.offsetX );
							if ( dummy2 )
								elementHolder.element.heightSpec.setResolved( contentSize.offsetY );
						}
					}
				}
				control.form.layout( (Paint)null );
				for ( i = control.form.slots.iterator( ); i.hasNext( ); )
				{
					ElementHolder elementHolder = (ElementHolder)i.next( );
					if ( elementHolder.view == null )
						continue;
					int left = elementHolder.element.paddingLeft + elementHolder.element.bounds.left;
					int top = elementHolder.element.paddingTop + elementHolder.element.bounds.top;
					int width = elementHolder.element.bounds.width( );
					int height = elementHolder.element.bounds.height( );
					// The params are edited in place and assumed to be the
					// FrameLayout.LayoutParams that placeControl set; a view placed some other way
					// would raise a caught ClassCastException.
					FrameLayout.LayoutParams viewLayout = (FrameLayout.LayoutParams)elementHolder.view.getLayoutParams( );
					viewLayout.gravity = Gravity.LEFT | Gravity.TOP;
					viewLayout.leftMargin = left;
					viewLayout.topMargin = top;
					viewLayout.width = width;
					viewLayout.height = height;
					elementHolder.view.setLayoutParams( viewLayout );
					if ( elementHolder.view instanceof PropertyHolder )
					{
						Rect screenRect = new Rect( left, top, left + width, top + height );
						( (PropertyHolder)elementHolder.view ).setProperty( "ScreenRect", screenRect );
					}
					if ( elementHolder.view instanceof ViewBase )
					{
						( (ViewBase)elementHolder.view ).postMessage( 10001, 1, 0, null, 0 );
					}
				}
				solved = true;
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace( );
		}
		return solved;
	}
	
	/**
	 * Expects "form::view". For example, "main::gauge1" with "happy" sets "gauge1::_Emotion" to
	 * "happy" on form main. Fewer than two parts gives false. Once the form is found the result is
	 * true even if the value was not set, and the container is invalidated only when it was.
	 */
	public boolean setEmotion( String idOfNamedView, String emotion )
	{
		boolean solved = false;
		if ( idOfNamedView != null && emotion != null )
		{
			String[] parameterList = TextUtils.splitByString( idOfNamedView, "::" );
			if ( parameterList != null && parameterList.length >= 2 )
			{
				String formName = parameterList[0];
				String name = parameterList[1];
				Control control = null;
				if ( formName != null )
					control = this.findForm( formName );
				else
					control = this.getActiveInstance( );
				if ( control != null )
				{
					if ( control.form.setControlValue( String.format( "%s::_Emotion", name ), emotion ) )
					{
						if ( control.tag != null && control.tag instanceof View )
							( (View)control.tag ).invalidate( );
					}
					solved = true;
				}
			}
		}
		return solved;
	}
	
	/**
	 * Fills activePageName lazily. The nested call takes the same lock again, which Java monitors
	 * allow. A form without an "ActivatedPage" value triggers the update again on every call.
	 */
	public String getActivePage( )
	{
		synchronized( this.lock )
		{
			if ( this.activePageName == null )
			 	this.updateActivePage( );
			return this.activePageName;
		}
	}
	
	/**
	 * Splits at the first "::". "main::total" reads key total of form main, "total" reads the
	 * active form, and "a::b::c" reads key "b::c" of form a. Returns the NamedValue's value, or
	 * null when the form or key is missing.
	 */
	public String getControlValue( String idOfNamedView )
	{
		String value = null;
		if ( idOfNamedView != null )
		{
			synchronized( this.lock )
			{
				String formName = null;
				int pos = idOfNamedView.indexOf( "::" );
				if ( pos >= 0 )
				{
					formName = idOfNamedView.substring( 0, pos );
					idOfNamedView = idOfNamedView.substring( pos + 2 );
				}
				Control control = null;
				if ( formName != null )
					control = this.findForm( formName );
				else
					control = this.getActiveInstance( );
				if ( control != null )
				{
					NamedValue foundValue = control.form.findValue( idOfNamedView );
					if ( foundValue != null )
						value = foundValue.value;
				}
			}
		}
		return value;
	}
	
	/**
	 * Overwrites an existing NamedValue directly and returns true. Missing keys are not created,
	 * and no view is invalidated, unlike setControlProperty.
	 */
	public boolean setControlValue( String idOfNamedView, String value )
	{
		boolean solved = false;
		if ( idOfNamedView != null )
		{
			synchronized( this.lock )
			{
				String formName = null;
				String name = idOfNamedView;
				int pos = name.indexOf( "::" );
				if ( pos >= 0 )
				{
					formName = name.substring( 0, pos );
					name = name.substring( pos + 2 );
				}
				Control control = null;
				if ( formName != null )
					control = this.findForm( formName );
				else
					control = this.getActiveInstance( );
				if ( control != null )
				{
					NamedValue foundValue = control.form.findValue( name );
					if ( foundValue != null )
					{
						foundValue.value = value;
						solved = true;
					}
				}
			}
		}
		return solved;
	}
	
	/**
	 * Same "form::name" split as getControlValue, but reads through getViewValue rather than the
	 * form's named values.
	 */
	public String getControlProperty( String idOfNamedViewAndProperty )
	{
		String value = null;
		synchronized( this.lock )
		{
			String formName = null;
			String name = idOfNamedViewAndProperty;
			int pos = name.indexOf( "::" );
			if ( pos >= 0 )
			{
				formName = name.substring( 0, pos );
				name = name.substring( pos + 2 );
			}
			Control control = null;
			if ( formName != null )
				control = this.findForm( formName );
			else
				control = this.getActiveInstance( );
			if ( control != null )
				value = control.form.getViewValue( name );
		}
		return value;
	}
	
	/**
	 * Applies the value through the form's setControlValue. On success, a FormContainer stored on
	 * the control is sent a message.
	 */
	public boolean setControlProperty( String idOfNamedViewAndProperty, String propertyValue )
	{
		boolean solved = false;
		String formName = null;
		synchronized( this.lock )
		{
			if ( idOfNamedViewAndProperty != null )
			{
				String name = idOfNamedViewAndProperty;
				int pos = name.indexOf( "::" );
				if ( pos >= 0 )
				{
					formName = name.substring( 0, pos );
					name = name.substring( pos + 2 );
				}
				Control control = null;
				if ( formName != null )
					control = this.findForm( formName );
				else
					control = this.getActiveInstance( );
				if ( control != null )
				{
					solved = control.form.setControlValue( name, propertyValue );
					if ( solved && control.tag != null )
					{
						if ( control.tag instanceof FormContainer )
							( (FormContainer)control.tag ).sendMessage( 10001, null, 0 );
					}
				}
			}
		}
		return solved;
	}
	
	/**
	 * Expands tokens in expression against the named form, falling back to the top form, and
	 * returns the expression unchanged when neither exists. The lock is released between the
	 * lookup and the expansion.
	 */
	public String getFormValue( String formName, String expression )
	{
		String value = expression;
		Control control = null;
		synchronized( this.lock )
		{
			control = this.findForm( formName );
		}
		if ( control == null )
			control = this.getTopForm( );
		if ( control != null )
		{
			synchronized( this.lock )
			{
				value = control.form.expandTokens( expression );
			}
		}
		return value;
	}
	
	/**
	 * Applies style text to the form, keeping the returned lineOffset, then re-lays it out through
	 * relayoutForm, which looks the form up again by the same name.
	 */
	public boolean setFormOption( String formName, String value )
	{
		boolean solved = false;
		Control control = null;
		if ( formName != null )
			control = this.findForm( formName );
		else
			control = this.getActiveInstance( );
		if ( control != null )
		{
			control.form.lineOffset = control.form.applyStyles( value, control.form.lineOffset );
			this.relayoutForm( formName );
		}
		return solved;
	}
	
	/**
	 * Parses key/value pairs whose keys may carry a "form::" prefix and sets each on its form.
	 * Each distinct container is invalidated once after all items are applied. The result is that
	 * of the last item that reached a form.
	 */
	public boolean applyProperties( String propertyText )
	{
		boolean solved = false;
		synchronized( this.lock )
		{
			NamedValue[] nameValues = TextUtils.parseItems( propertyText );
			if ( nameValues != null )
			{
				ArrayList viewsToInvalidate = new ArrayList( 10 );
				for ( int i = 0; i < nameValues.length; i++ )
				{
					NamedValue namedValue = nameValues[i];
					String propertyName = namedValue.key;
					if ( propertyName != null )
					{
						String formName = null;
						String name = propertyName;
						int pos = name.indexOf( "::" );
						if ( pos >= 0 )
						{
							formName = name.substring( 0, pos );
							name = name.substring( pos + 2 );
						}
						Control control = null;
						if ( formName != null )
							control = this.findForm( formName );
						else
							control = this.getActiveInstance( );
						if ( control != null )
						{
							solved = control.form.setControlValue( name, namedValue.value );
							if ( solved )
							{
								if ( control.tag != null && control.tag instanceof View )
								{
									boolean viewExists = false;
									Iterator viewIterator = viewsToInvalidate.iterator( );
									while ( viewIterator.hasNext( ) )
									{
										View view = (View)viewIterator.next( );
										// Containers are compared with equals so a form touched by
										// several items is invalidated once.
										if ( view.equals( control.tag ) )
										{
											viewExists = true;
											break;
										}
									}
									if ( !viewExists )
										viewsToInvalidate.add( (View)control.tag );
								}
							}
						}
					}
				}
				Iterator i = viewsToInvalidate.iterator( );
				while ( i.hasNext( ) )
				{
					View view = (View)i.next( );
					view.invalidate( );
				}
			}
		}
		return solved;
	}
	
	/**
	 * Queues OnGotFocus for the active form, or the current popup's control, expanded with that
	 * control's own name.
	 */
	public boolean notifyGotFocus( )
	{
		boolean solved = false;
		synchronized( this.lock )
		{
			Control control = this.getActiveInstance( );
			if ( control != null )
			{
				final ActionItem onGotFocusItem = eventAction( control, control.name, EventType.OnGotFocus );
				if ( onGotFocusItem != null )
				{
					this.exMessageHandler.enqueue( 30, onGotFocusItem, 0 );
				}
			}
		}
		return solved;
	}
	
	/**
	 * Returns the first registered instance of formName without checking its name, or null.
	 * Callers are expected to hold the lock.
	 */
	protected Control findForm( String formName )
	{
		if ( formName != null )
		{
			Iterator i = this.formInstances.iterator( );
			while ( i.hasNext( ) )
			{
				Control control = (Control)i.next( );
				if ( control.isInForm( formName ) )
				{
					return control;
				}
			}			
		}
		return null;	
	}
	
	public Control getForm( String formName )
	{
		synchronized( this.lock )
		{
			if ( formName == null )
				return null;
			return this.findForm( formName );
		}
	}
	
	public Control getTopForm( )
	{
		synchronized( this.lock )
		{
			return this.getActiveInstance( );
		}
	}
	
	/**
	 * The current popup's close listener, the control given in showPopup, takes precedence over
	 * activeInstance.
	 */
	protected Control getActiveInstance( )
	{
		if ( this.currentPopup != null )
			return this.currentPopup.getOnCloseListener( );
		return this.activeInstance;
	}
}
