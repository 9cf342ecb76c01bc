/*
 * Holds a fixed set of on-screen overlay buttons, builds an ImageButton for each, and applies
 * per-app placement read from an XML layout. The constructor creates the views and registers them
 * for context menus on the host activity. A LayoutXmlHandler, fed to a SAX parser, then copies
 * position, size, opacity, visibility and joystick sensitivity onto matching entries of the shared
 * buttons array. Only button elements inside an app element whose name equals the handler's
 * targetApp change anything, so targetApp must be set before parsing.
 */
package com.tallelio.remotedesktoplib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class ControlLayout
{
  /**
   * Array order matters: each entry's index becomes its view id, and the constructor sets images
   * only below index 16, so the d-pad and both joysticks must stay last. The last argument is the
   * default size, replaced by any size attribute in the layout XML.
   */
  OverlayButton[] buttons = { new OverlayButton("buttonKeyA", 97, "A", R.drawable.keya, R.drawable.keyapressed, 0.1F), new OverlayButton("buttonKeyD", 100, "D", R.drawable.keyd, R.drawable.keydpressed, 0.1F), new OverlayButton("buttonKeyS", 115, "S", R.drawable.keys, R.drawable.keyspressed, 0.1F), new OverlayButton("buttonKeyW", 119, "W", R.drawable.keyw, R.drawable.keywpressed, 0.1F), new OverlayButton("buttonA", 57344, "Xbox A", R.drawable.buttona, R.drawable.buttonapressed, 0.1F), new OverlayButton("buttonB", 57345, "Xbox B", R.drawable.buttonb, R.drawable.buttonbpressed, 0.1F), new OverlayButton("buttonX", 57346, "Xbox X", R.drawable.buttonx, R.drawable.buttonxpressed, 0.1F), new OverlayButton("buttonY", 57347, "Xbox Y", R.drawable.buttony, R.drawable.buttonypressed, 0.1F), new OverlayButton("buttonLB", 57348, "Xbox LB", R.drawable.buttonlb, R.drawable.buttonlbpressed, 0.1F), new OverlayButton("buttonRB", 57349, "Xbox RB", R.drawable.buttonrb, R.drawable.buttonrbpressed, 0.1F), new OverlayButton("buttonStart", 57350, "Xbox start", R.drawable.buttonstart, R.drawable.buttonstartpressed, 0.1F), new OverlayButton("buttonBack", 57351, "Xbox back", R.drawable.buttonback, R.drawable.buttonbackpressed, 0.1F), new OverlayButton("buttonL3", 57357, "Xbox L3", R.drawable.buttonl3, R.drawable.buttonl3, 0.1F), new OverlayButton("buttonR3", 57358, "Xbox R3", R.drawable.buttonr3, R.drawable.buttonr3, 0.1F), new OverlayButton("buttonLT", 0, "Xbox left trigger", R.drawable.buttonlt, R.drawable.buttonltpressed, 0.1F), new OverlayButton("buttonRT", 0, "Xbox right trigger", R.drawable.buttonrt, R.drawable.buttonrtpressed, 0.1F), new OverlayButton("buttonDpad", 0, "Xbox d-pad", R.drawable.buttondpad, R.drawable.buttondpad, 0.2F), new OverlayButton("buttonJoystick", 0, "Xbox left joystick", R.drawable.buttonjoystick, R.drawable.buttonjoystick, 0.2F), new OverlayButton("buttonJoystick2", 0, "Xbox right joystick", R.drawable.buttonjoystick, R.drawable.buttonjoystick, 0.2F) };

  /**
   * Loops over every entry in buttons; the Context builds the views and the Activity takes their
   * context-menu registration.
   */
  ControlLayout(Activity host, Context ctx)
  {
    for (int i = 0; i < this.buttons.length; i++) {
      this.buttons[i].imageButton = new ImageButton(ctx);
      this.buttons[i].imageButton.setPadding(0, 0, 0, 0);
      this.buttons[i].imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
      this.buttons[i].imageButton.setAdjustViewBounds(true);
      // The view id equals the array index, so a view's id leads straight back to its
      // OverlayButton.
      this.buttons[i].imageButton.setId(i);
      // Resource id 0 clears the default button background so only the image is drawn.
      this.buttons[i].imageButton.setBackgroundResource(0);

      // only the first 16 buttons have a pressed-state image
      if (i < 16)
      {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, ctx.getResources().getDrawable(this.buttons[i].pressedResId));

        // A StateListDrawable uses the first state set that matches; this empty set matches every
        // state, so adding it first would hide the pressed image.
        states.addState(new int[0], ctx.getResources().getDrawable(this.buttons[i].normalResId));

        this.buttons[i].imageButton.setImageDrawable(states);
      }
      // Long-pressing a button then opens the host activity's context menu, which that activity
      // builds.
      host.registerForContextMenu(this.buttons[i].imageButton);
    }
  }

  /**
   * SAX callbacks fill the pending fields at each button start tag and copy them to the matching
   * OverlayButton at its end tag.
   */
  final class LayoutXmlHandler extends DefaultHandler
  {
    /**
     * Name of the app whose buttons should change; while it is null no button is updated, because
     * currentApp.equals(null) is false.
     */
    String targetApp;
    /**
     * Set by an app start tag and cleared by its end tag, so button elements outside any app
     * element are ignored.
     */
    private String currentApp = null;
    private String buttonName = null;
    private boolean visible = true;
    private float top = 0.0F;
    private float left = 0.0F;
    private float size = 0.1F;
    private float opacity = 1.0F;
    private float joystickSensitivity = 1.0F;

    LayoutXmlHandler() {
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
      // Settings are applied only at the end tag, after startElement has parsed every attribute of
      // that button.
      if (qName.equalsIgnoreCase("button"))
      {
        if ((this.currentApp == null) || (!this.currentApp.equals(this.targetApp)))
        {
          return;
        }

        // The search stops at the first entry whose resourceName equals the parsed name; an
        // unknown or missing name leaves every button untouched.
        for (ControlLayout.OverlayButton b : ControlLayout.this.buttons)
        {
          if ((this.buttonName == null) || (!this.buttonName.equals(b.resourceName)))
            continue;
          b.visible = this.visible;
          b.left = this.left;
          b.top = this.top;
          b.size = this.size;
          b.opacity = this.opacity;
          b.joystickSensitivity = this.joystickSensitivity;

          break;
        }
      }
      else if (qName.equalsIgnoreCase("app"))
      {
        this.currentApp = null;
      }
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes)
    {
      if (localName.equals("app"))
      {
        this.currentApp = attributes.getValue("name");
      }
      else if (localName.equals("button"))
      {
        this.buttonName = attributes.getValue("name");

        // A missing visible attribute means shown; any value other than the exact text true hides
        // the button.
        String vis = attributes.getValue("visible");
        this.visible = ((vis == null) || (vis.equals("true")));
        String sizeStr = attributes.getValue("size");
        // Missing numbers fall back to defaults; text that is not a number makes Float.valueOf
        // throw NumberFormatException, which propagates out of this callback.
        this.size = (sizeStr == null ? 0.1F : Float.valueOf(sizeStr).floatValue());
        // Size is clamped to 0.05..0.5 before left and top are checked, because their limits
        // depend on it.
        if (this.size < 0.05F)
          this.size = 0.05F;
        if (this.size > 0.5F) {
          this.size = 0.5F;
        }
        String leftStr = attributes.getValue("left");
        this.left = (leftStr == null ? 0.0F : Float.valueOf(leftStr).floatValue());
        if (this.left < 0.0F)
          this.left = 0.0F;
        // Keeps the button inside 0..1: with size 0.3 and left 0.9, left + size is 1.2, so left
        // becomes 0.7. Top follows the same rule.
        if (this.left + this.size > 1.0F) {
          this.left = (1.0F - this.size);
        }
        String topStr = attributes.getValue("top");
        this.top = (topStr == null ? 0.0F : Float.valueOf(topStr).floatValue());
        if (this.top < 0.0F)
          this.top = 0.0F;
        if (this.top + this.size > 1.0F) {
          this.top = (1.0F - this.size);
        }
        String opacityString = attributes.getValue("opacity");

        // Opacity and joystick sensitivity are stored as written, with no range limits.
        this.opacity = (opacityString == null ? 1.0F : Float.valueOf(opacityString).floatValue());

        String joyString = attributes.getValue("joystickSensitivity");
        this.joystickSensitivity = (joyString == null ? 1.0F : Float.valueOf(joyString).floatValue());
      }
    }
  }

  /**
   * One overlay control: its image view, key code, label, drawables and the layout values that the
   * XML handler overwrites.
   */
  final class OverlayButton
  {
    public boolean visible;
    String resourceName;
    float top;
    float left;
    float size;
    float opacity;
    float joystickSensitivity;
    int normalResId;
    int pressedResId;
    int keyCode;
    ImageButton imageButton;
    String label;

    OverlayButton(String resourceName, int keyCode, String label, int normalResId, int pressedResId, float size)
    {
      // Each button starts hidden at the top-left corner with opacity 0.7 until a layout entry for
      // it is applied.
      this.visible = false;

      this.left = (this.top = 0.0F);
      this.opacity = 0.7F;
      this.joystickSensitivity = 1.0F;

      this.resourceName = resourceName;
      this.keyCode = keyCode;
      this.label = label;
      this.normalResId = normalResId;
      this.pressedResId = pressedResId;

      this.size = size;
      this.visible = false;
    }
  }
}
