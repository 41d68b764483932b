/*
 * Defines timed animation scripts and steps them frame by frame. A script is built either from SAX
 * attributes (addScript, then addAt, addBefore, addPre and addAssign) or from JSON
 * (addScriptFromUI). Both paths share the static parsedScript, and endScript must run last to
 * build the at arrays and the default duration. The static performScript measures elapsed time and
 * calls stepCurrent on each running script. stepCurrent plays the "before" scripts first, then
 * executes each "at" once its time is reached, interpolating camera views and sequence positions
 * and starting nested scripts. States go from WAITING_FOR_BEFORE to PLAYING to WAITING_FOR_TASKS
 * to FINISHED, and RUNNING_COUNT counts the scripts not yet FINISHED.
 */
package com.brivorio.android.lepton;

import android.util.JsonReader;
import android.util.Log;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;

public class LeptonScript
{
// static fields
  public static LeptonScript[] scriptsArray = new LeptonScript[0];
  /**
   * Changed only by setState: it goes up when a script leaves FINISHED and down when one enters
   * it. In MULTI_SCRIPT mode, performScript does nothing while it is zero.
   */
  private static int      RUNNING_COUNT = 0;

  public static boolean   ANIMATION_PAUSED = false;
  /**
   * Records whether the current pause came from the mouse, so pauseScript and continueScript
   * called by one source cannot override a pause set by the other.
   */
  public static boolean   ANIMATION_PAUSED_BY_MOUSE = false;
  public static boolean 	TRACE_CURRENT_TIME_MODE = false;
  public static boolean 	TRACE_PRECONDITIONS = false;
  /**
   * When true, every script in the model may run at once and each one is stepped every frame. When
   * false, only Lepton.RUNNING is stepped, and playScript refuses a second non-init script.
   */
  public static boolean 	MULTI_SCRIPT = true;
  public static boolean 	TRACE_SCENE_STATE = false;
  public static boolean 	VIEW_TRANSITION_FROM_CURRENT = false;
  /**
   * Once set, keeps executeAt from copying the camera into a starting view a second time.
   */
  public static boolean 	CURRENT_VIEW_SET = false;
  /**
   * Both are cleared at the start of the static performScript and may be set while scripts are
   * stepped. They are then read at its end, so the scene change and the preconditions are posted
   * at most once per frame.
   */
  private static boolean 	POST_PRECONDITIONS = false;
  private static boolean 	POST_SCENE_CHANGE = false;

  public static float 	INIT_SCRIPT_THETA = 0;
  public static boolean 	lastScriptIsInit = false;
  /**
   * Holds the JSON text most recently passed to addScriptFromUI.
   */
  public static String 	lastJSON = null;

  private static final String TAG = "Lepton";
  
// script state
  private static final int STATE_WAITING_FOR_BEFORE = 0;
  /**
   * A script waits in WAITING_FOR_BEFORE while its before scripts play and is PLAYING while ats
   * can still come due. It enters WAITING_FOR_TASKS when its time has passed but some executed ats
   * still need steps, and FINISHED when it is done.
   */
  private static final int STATE_PLAYING = 1;
  private static final int STATE_WAITING_FOR_TASKS = 2;
  private static final int STATE_FINISHED = 3;
  
// instance fields
  public boolean 	snapOnLoop = false;
  public boolean 	isInitScript = false;
  /**
   * Makes the forced t==0 correction apply only to the first at of the init script that names a
   * view.
   */
  private boolean 	firstView = true;
  /**
   * Collected while parsing; endScript copies this into atT, which is what playback reads.
   */
  private Vector<LeptonAt>    ats = new Vector<LeptonAt>();
  public Hashtable<String,String> pre = null;
  public Hashtable<String,String> assign = null;
  /**
   * beforeScript and beforeDuration are parallel lists that share this count and their indexes.
   */
  public int              numBefores = 0;
  private Vector<String>  beforeScript = new Vector<String>();
  private Vector<Float>   beforeDuration = new Vector<Float>();
  private int             numAts = 0;
  /**
   * Starts as FINISHED, so a script that was parsed but never played is not counted in
   * RUNNING_COUNT.
   */
  private int             currentState = STATE_FINISHED;
  /**
   * The t of the last at, set by endScript. stepCurrent finishes the script once currentTime goes
   * past it.
   */
  private float           myDuration = 0;
  private LeptonAt[]          atT = null;
  /**
   * Marks the ats whose executeAt returned true; stepCurrent runs them again on each later step
   * until they return false.
   */
  private boolean[]           atRunning = null;
  private double          currentTime = 0;
  private boolean         hasRunningAts = false;
  private boolean         loop;
  private int             currentBeforeIdx = 0;
  /**
   * Multiplies the frame time given to the current before script, so that its full duration fits
   * into the duration asked for.
   */
  private float           currentBeforeRate = 0;
  /**
   * Scratch result of executeAt; it is reset at the start of each call.
   */
  private boolean         leaveRunning = false;
  /**
   * Index of the next at not yet executed. Only ats below it can be flagged in atRunning.
   */
  private int             currentAtIdx = 0;
  public  String          scriptID;
  public  boolean         spawned;
  private LeptonScript    spawnedBy;   // the script that started this one and steps it, null if the page did
  /**
   * The script currently being built; the static add methods and endScript all act on it.
   */
  static private LeptonScript parsedScript;

  /**
   * Builds an empty script from SAX attributes, keeping only the id with its spaces replaced by
   * underscores. Its ats, befores, preconditions and assignments are appended later through the
   * static add methods.
   */
  public LeptonScript (Attributes attr)
  {
    scriptID = LeptonModel.getStringValue (attr, "id", null).replace(" ", "_");
    isInitScript = scriptID.equals(Lepton.INIT_SCRIPT_NAME);
    int length = LeptonModel.getIntValue    (attr, "length", 0);
  }

  /**
   * Reads a JSON object with the keys id, pre, assign, before and at, and skips any other key.
   * Unlike the SAX path, the id is kept exactly as given. parsedScript is set first so that
   * endScript can finish this script. On an IOException the stack trace is printed and the fields
   * parsed so far remain.
   */
  public LeptonScript (JsonReader jread)
  {
    parsedScript = this;
    try
    {
      jread.beginObject();
      while (jread.hasNext())
      {
        String name = jread.nextName();
        if      (name.equals("id"))
        {
          scriptID = jread.nextString();
          isInitScript = scriptID.equals(Lepton.INIT_SCRIPT_NAME);
        }
        else if (name.equals("pre"))
        {
          if (pre==null) pre = new Hashtable<String,String>();
          parseVariableValuePairs (jread, pre);
        }
        else if (name.equals("assign"))
        {
          if (assign==null) assign = new Hashtable<String,String>();
          parseVariableValuePairs (jread, assign);
        }
        else if (name.equals("before"))
        {
          parseBefores (jread);
        }
        else if (name.equals("at"))
        {
          LeptonAt at;
          jread.beginArray();
          while (jread.hasNext())
          {
            at = new LeptonAt (jread);
// special case of the init script: the first "at" with a view is forced to t==0
// (an error is reported if a preceding "at" has a non-zero t)
            if (isInitScript && at.view != null && firstView)
            {
              if (numAts == 0)
                at.t = 0;
              else
              if (ats.elementAt(numAts - 1).t != 0)
                UI.printError("Incorrect T value of <at view> in Init script");
              else
                at.t = 0;
              firstView = false;              
            }
            ats.add(at);
            numAts++;
          }
          jread.endArray();
        }        
        else
          jread.skipValue();
      }
      jread.endObject();
    }
    catch (IOException e)
    {
      e.printStackTrace (System.err);
      return;
    }
  }  
  
  /**
   * Clears only the static counters and flags; the scripts stored in the model are left as they
   * are.
   */
  public static void resetScripts()
  {
    scriptsArray = new LeptonScript[0];
    RUNNING_COUNT = 0;
    ANIMATION_PAUSED = false;
  }

  /**
   * Registers the new script under its id, so a script with the same id replaces the earlier one.
   */
  public static void addScript (Attributes attr)
  {
    parsedScript = new LeptonScript (attr);
    Lepton.MODEL.scripts.put(parsedScript.scriptID, parsedScript);
  }
  
  /**
   * A repeated id is reported on the JavaScript console, but the new script still replaces the old
   * one. endScript works here because the JSON constructor has just set parsedScript.
   */
  public static void addScriptFromUI (String jsonStr)
  {
    lastJSON = jsonStr;
    char [] json = jsonStr.toCharArray();
    CharArrayReader car = new CharArrayReader (json);
    JsonReader jread = new JsonReader (car);
    LeptonScript script = new LeptonScript(jread);
    if (Lepton.MODEL.scripts.get(script.scriptID)!=null)
      UI.execute ("console.error(\"addScript: script "+script.scriptID+" redefined\")");
    Lepton.MODEL.scripts.put(script.scriptID, script);  
    endScript();
  }
  
  
  /**
   * Expects an array of objects holding "variable" and "value" strings. Unknown keys are skipped
   * and reported, and an entry without a variable is dropped.
   */
  private void parseVariableValuePairs (JsonReader jread, Hashtable<String,String> hash) throws IOException
  {
    jread.beginArray();
    while (jread.hasNext())
    {
      String name = null, value = null;
      jread.beginObject();
      while (jread.hasNext())
      {
        String key = jread.nextName();
        if      (key.equals("variable"))
          name = jread.nextString();
        else if (key.equals("value"))
          value = jread.nextString();
        else
        {
          jread.skipValue();
          UI.execute ("console.error(\"addScript: invalid 'pre' or 'assign' "
                       + " attribute "+key+"\")");
        }
      }
      if (name != null)
        hash.put (name, value);
      jread.endObject();
    }
    jread.endArray();
  }
  
  /**
   * Expects an array of objects holding "script" and "duration". Duration defaults to 0, and an
   * entry without a script is dropped.
   */
  private void parseBefores (JsonReader jread) throws IOException
  {
    jread.beginArray();
    while (jread.hasNext())
    {
      String script = null;
      Float duration = new Float(0);
      jread.beginObject();
      while (jread.hasNext())
      {
        String key = jread.nextName();
        if      (key.equals("script"))
          script = jread.nextString();
        else if (key.equals("duration"))
          duration = new Float((float)jread.nextDouble());
        else
        {
          jread.skipValue();
          UI.execute ("console.error(\"addScript: invalid 'before'"
                       + " attribute "+key+"\")");
        }
      }
      if (script != null)
      {
        beforeScript.add(script);
        beforeDuration.add(duration);
        numBefores++;
      }
      jread.endObject();
    }
    jread.endArray();
  }
  
  /**
   * Must be called after the last at has been added, because arrays are sized from numAts. The
   * default duration is the t of the last at in list order; for example, ats at 0, 2 and 5 give 5.
   * With no ats the duration stays 0.
   */
  public static void endScript()
  {
    parsedScript.atT = new LeptonAt[parsedScript.numAts];
    parsedScript.ats.toArray(parsedScript.atT);
    parsedScript.atRunning = new boolean[parsedScript.numAts];
// set default length
    if (parsedScript.numAts > 0)
      parsedScript.myDuration = parsedScript.atT [parsedScript.numAts -1].t;    
  }

  /**
   * Applies the same init-script rule as the JSON constructor, but logs a warning whenever it
   * corrects a t. For example, if an at without a view has t=0 and the first view at has t=3, that
   * t becomes 0. If the earlier at had t=1, an error is printed and t=3 is kept.
   */
  public static void addAt (Attributes attr)
  {
    LeptonAt at = new LeptonAt (attr);
// special case of the init script: the first "at" with a view is forced to t==0
// (an error is reported if a preceding "at" has a non-zero t)
    if (parsedScript.isInitScript && at.view != null && parsedScript.firstView)
    {
      if (parsedScript.numAts == 0)
      {
        at.t = 0;
        Log.w (TAG, "T value of at in init script corrected");
      }
      else
        if (parsedScript.ats.elementAt(parsedScript.numAts - 1).t != 0)
          UI.printError("Incorrect T value of <at view> in Init script");
        else
        {
          at.t = 0;
          Log.w (TAG, "T value of at in init script corrected");
        }
      parsedScript.firstView = false;              
    }
    parsedScript.ats.add(at);
    parsedScript.numAts++;
  }
  
  /**
   * A missing script attribute becomes an empty name and a missing duration becomes 0; unlike
   * parseBefores, such entries are not dropped.
   */
  public static void addBefore (Attributes attr)
  {
    String sc = LeptonModel.getStringValue (attr, "script", "");
    float  t  = LeptonModel.getFloatValue  (attr, "duration", 0);
    parsedScript.beforeScript.add(sc);
    parsedScript.beforeDuration.add(new Float(t));
    parsedScript.numBefores++;
  }
  
  public static void addPre (Attributes attr)
  {
    if (parsedScript.pre == null)
      parsedScript.pre = new Hashtable<String,String>();
    String var = LeptonModel.getStringValue (attr, "variable", null);
    String val = LeptonModel.getStringValue (attr, "value", null);
    parsedScript.pre.put(var,val);
  }
  
  public static void addAssign (Attributes attr)
  {
    if (parsedScript.assign == null)
      parsedScript.assign = new Hashtable<String,String>();
    String var = LeptonModel.getStringValue (attr, "variable", null);
    String val = LeptonModel.getStringValue (attr, "value", null);
    parsedScript.assign.put(var,val);
  }

  static public void postScriptPaused (boolean paused)
  {
    UI.execute("lepton.currentScriptPaused="+paused+";");
  }

  /**
   * In MULTI_SCRIPT mode, a per-script time object is created on the JavaScript side once per
   * model, and a negative t marks the script as stopped by setting its entry to undefined. In
   * single mode, the sid "undefined" clears both the current id and the time.
   */
  static public void postCurrentTime (String sid, float t)
  {
    if (MULTI_SCRIPT)
    {
      if (!Lepton.MODEL.currentScriptTimeDefined)
      {
        UI.execute("lepton.currentScriptTime = {};"); 
        Lepton.MODEL.currentScriptTimeDefined = true;
      }
      if (t < 0 )
        UI.execute("lepton.currentScriptTime['"+sid+"']=undefined;"); 
      else 
        UI.execute("lepton.currentScriptTime['"+sid+"']="+t+";");
    }
    else
    {
      if (sid.equals ("undefined"))
        UI.execute("lepton.currentScriptID=undefined; lepton.currentScriptTime=undefined;");
      else
        UI.execute("lepton.currentScriptID='"+sid+"'; lepton.currentScriptTime="+t+";");
    }
  }  
 
  /**
   * In single mode with nothing running, this does nothing. For example, after a mouse pause, a
   * non-mouse pause is ignored and the pause stays marked as coming from the mouse. The paused
   * state is posted only when the flag actually changes.
   */
  static public void pauseScript (boolean byMouse)
  {
    if (Lepton.RUNNING == null && !MULTI_SCRIPT)
      return;
// a pause set by the other source (mouse or not) is left untouched
    if (ANIMATION_PAUSED && (ANIMATION_PAUSED_BY_MOUSE != byMouse))
      return;
    if (TRACE_CURRENT_TIME_MODE && !ANIMATION_PAUSED)
      postScriptPaused (true);
    ANIMATION_PAUSED = true;
    ANIMATION_PAUSED_BY_MOUSE = byMouse;
  }

  static public void continueScript (boolean byMouse)
  {
    if (Lepton.RUNNING == null && !MULTI_SCRIPT)
      return;
// a pause set by the other source (mouse or not) is left untouched
    if (ANIMATION_PAUSED &&  (ANIMATION_PAUSED_BY_MOUSE != byMouse))
      return;
    if (ANIMATION_PAUSED)
    {
      // Resetting LAST_TIME to now keeps the paused interval from being counted as elapsed time on
      // the next frame.
      Lepton.LAST_TIME = Lepton.getTime();
      ANIMATION_PAUSED = false;
      if (TRACE_CURRENT_TIME_MODE)
        postScriptPaused (false);
    }
  }
  
  /**
   * RUNNING_COUNT changes only when entering or leaving FINISHED. For example, PLAYING to
   * WAITING_FOR_TASKS leaves it unchanged.
   */
  private void setState (int newState)
  {
    if (newState != currentState)
    {
      if (newState == STATE_FINISHED)
        RUNNING_COUNT--;
      else
        if (currentState == STATE_FINISHED)
          RUNNING_COUNT++;
      currentState = newState;
    }
  }
  
  
  /**
   * Fails when the preconditions fail, unless loop is set; a looping script restarts even if the
   * variables have changed. Then it starts the first before script that can be prepared and skips
   * those that cannot. It returns true even when no before script starts, in which case
   * stepCurrent moves straight to PLAYING.
   */
  public boolean prepareToPlay ()
  {
    if (!testPreconditions() && !loop)
    {
      setState (STATE_FINISHED);
      return false;
    }    
    currentTime = 0;
    setState (STATE_WAITING_FOR_BEFORE);
    clearRunningAts ();
    if (numBefores > 0)
    {
      currentBeforeIdx = 0;
      while (currentBeforeIdx < numBefores)
      {
        LeptonScript scr = Lepton.MODEL.scripts.get(beforeScript.elementAt(currentBeforeIdx));
        scr.spawnedBy = this;
        currentBeforeRate = 1;
        // The rate is the before script's length divided by the requested duration. For example, a
        // length of 4 with a duration of 2 gives about 1.999, so it plays about twice as fast. The
        // extra .001 avoids dividing by zero: a duration of 0 gives a huge rate, which ends the
        // before script in one step. A negative duration keeps the rate at 1.
        if (beforeDuration.elementAt (currentBeforeIdx) >= 0)
          currentBeforeRate = scr.getDuration () / (beforeDuration.elementAt (currentBeforeIdx) + .001f);
        if (!scr.prepareToPlay ())
          currentBeforeIdx++;
        else
          return true;
      }
    }   
    return true;
  }

  /**
   * Returns the larger of this script's own duration and each nested at's start time plus the
   * nested script's duration, computed recursively. For example, myDuration 5 with an at at t=3
   * that runs a script of length 4 gives 7.
   */
  private float getDuration ()
  {
    float duration = myDuration;
    for (int i=0; i<numAts; i++)
    {
      if (atT[i].script != null)
      {
        float at_duration = atT[i].t + Lepton.MODEL.scripts.get(atT[i].script).getDuration();
        if (at_duration > duration)
          duration = at_duration;
      }
    }
    return duration;
  }

  private void clearRunningAts ()
  {
    for (int i=0; i<numAts; i++)
    {
      atRunning[i] = false;
    }
    hasRunningAts = false;
  }

  /**
   * tr is the elapsed time of this step and is 0 when the at is first reached; to is the script's
   * current time. Returns true when the at must be run again on later steps, either because a
   * nested script is still playing or because the interpolation toward the next at is not
   * complete.
   */
  public boolean executeAt (int idx, double tr, double to, boolean jumping)
  {
    if (Lepton.MODEL == null)
      return false;
    leaveRunning = false;
// set values first for execution even if view not specified
    float t1 = atT[idx].t;
    Hashtable<String,String> a = atT[idx].assign;
    // Assignments are applied only when the at is first reached or jumped over, not on its repeat
    // runs.
    if (tr == 0 && a != null)
    {
      Enumeration<String> en = a.keys();
      while (en.hasMoreElements())
      {
        String variable = en.nextElement();
        String value = a.get(variable);
        UI.setGlobalVar (variable,value,true);
      }
    }
    String s = atT[idx].script;
    if (s != null)
    {
      LeptonScript scr = Lepton.MODEL.scripts.get(s);
      scr.spawned = true;
      scr.spawnedBy = this;
      leaveRunning = true;
      // A jump moves the nested script to the time elapsed since this at started, with ats handled
      // and no camera snap.
      if (jumping)
      {
        double tSub = to - t1;
        scr.jumpCurrent (tSub, false, true, false);
      }
      else
      if (tr == 0)
      {
        scr.prepareToPlay ();
      }      
      else
        if (scr.stepCurrent (tr))
          leaveRunning = false;
   }
    // next is the at to interpolate toward, and ease is the fraction of the way there. For
    // example, t1=2, a next at at t=6 and to=3 give dur 4 and ease 0.25; to=7 clamps ease to 1.
    // When next is not after this at, ease stays 0. When next has the same t, ease stays 1.
    int idx1 = atT[idx].next;
    float dur = 0, ease = 0;
    if (idx1 > idx)
    {
      dur = atT[idx1].t - t1;
      ease = 1.0f; 
    }      
    if (dur > 0)
    {
      ease = (float)((to - t1) / dur);
      if (ease > 1)
       ease = 1;
    }
    // Keeps the at running until the interpolation reaches its end.
    if (idx1 > idx && ease < 1)
      leaveRunning = true;
    String easeStr = atT[idx].ease; 
    // Ease.ease reshapes the linear fraction using the named curve.
    if (easeStr != null)
      ease = Ease.ease (easeStr, ease);
    if (atT[idx].view != null)
    {
      LeptonView loView = atT[idx].viewObject;
      // The view is looked up by name once and cached on the at.
      if (loView == null)
        loView = atT[idx].viewObject = Lepton.MODEL.views.get(atT[idx].view);
      if (loView != null)
      {
        // Copies the live camera into the starting view once, so the move begins from where the
        // camera currently is.
        if (VIEW_TRANSITION_FROM_CURRENT && !CURRENT_VIEW_SET && idx1 > 0)
        {
          loView.copy(LeptonView.CAMERA);
          System.out.println("loView.setCurrent(CAMERA)");
          CURRENT_VIEW_SET = true;
        }
        LeptonView hiView = null;
        if (atT[idx1].view != null)
        {
          hiView = atT[idx1].viewObject;
          if (hiView == null)
            hiView = atT[idx1].viewObject = Lepton.MODEL.views.get(atT[idx1].view);
        }
        if (hiView != null)
        {
// careful with NaNs !!!
          if (ease < 0)
            LeptonView.CAMERA.setCurrent (loView, false);
          else
            if (ease >= 1)
              LeptonView.CAMERA.setCurrent (hiView, false);
            else            
            {
              LeptonView.CAMERA.setInterpolated (loView, hiView, ease);
            }
        }
        else
         LeptonView.CAMERA.setCurrent (loView, false);
      }
    }
    // A seqID selects a sequence entry directly. Otherwise the position moves from this at's wp to
    // the next at's wp. For example, wp 0.2 and 0.6 with ease 0.5 give 0.4, capped at 1. Once the
    // at is no longer running, the position is set straight to the target.
    LeptonAt atObj =atT[idx];
    if (atObj.sequence != null) 
    {
      LeptonSequence sq = atObj.seqObject;
      if (sq == null)
      {
        sq = Lepton.MODEL.sequences.get(atObj.sequence);
        atObj.seqObject = sq;
      }
      if (sq != null)
      {
        float p1 = atObj.wp;
        float p2 = p1;
        if (atObj.seqID != null)
           sq.setCurrentID(atObj.seqID);
        else
        {
          if (idx1 > idx)
            p2 = atT[idx1].wp;
          if (!leaveRunning)
            sq.setCurrentP(p2);
          else
           sq.setCurrentP(Math.min (p1 + ease * (p2 - p1), 1));
        }
      }
    }    
    if (leaveRunning)
    {
      hasRunningAts = true;
      atRunning [idx] = true;
      return true;      
    }
    else
    {
      atRunning[idx] = false;
      return false;
    }
  }
  
  /**
   * Fails when the preconditions fail. A negative time is treated as 0, and makeLoop can only
   * switch loop on, never off. Every at with t up to time is executed in jump mode with tr 0, so
   * its assignments apply and nested scripts jump as well. If handleAts is false, the script
   * finishes even before its duration has passed.
   */
  public boolean jumpCurrent (double time, boolean snapCamera, boolean handleAts, boolean makeLoop)
  {
    if (Lepton.MODEL == null)
      return false;
    if (!testPreconditions())
      return false;
    if (time < 0)
      time = 0;
    clearRunningAts();
    if (makeLoop)
      loop = makeLoop;
// implicitly reset beforeScripts
    int numScripts = beforeScript.size ();
    for (int i=0; i<numScripts; i++)
    {
      LeptonScript s = Lepton.MODEL.scripts.get(beforeScript.elementAt(i));
      // Each before script is jumped to its end with handleAts off, so it finishes at once and
      // applies its assignments.
      s.jumpCurrent (s.getDuration(), false, false, makeLoop);
    }
    currentAtIdx = 0;
    while (currentAtIdx < numAts && atT [currentAtIdx].t <= time)
    {
      executeAt (currentAtIdx, 0, time, true);
      currentAtIdx++;
    } 
    if (time >= myDuration || !handleAts)
    {
      if (hasRunningAts && handleAts)
      {
        setState (STATE_WAITING_FOR_TASKS);
        if (!MULTI_SCRIPT)
          Lepton.RUNNING = this;
      }
      else
      {
        setAssignments();
        setState (STATE_FINISHED);
        POST_PRECONDITIONS = TRACE_PRECONDITIONS;
        POST_SCENE_CHANGE = true;
        if (TRACE_CURRENT_TIME_MODE && ! spawned)
        {
          if (MULTI_SCRIPT)
            postCurrentTime (scriptID, -1);
          else
            postCurrentTime ("undefined", 0);
        }        
      }
    }
    else
    {
      setState (STATE_PLAYING);
      if (!MULTI_SCRIPT)
        Lepton.RUNNING = this;
      if (TRACE_CURRENT_TIME_MODE && ! spawned)
        postCurrentTime (scriptID, (float)time);
    }
    currentTime = time;
    if (snapCamera)
      LeptonView.CAMERA.snapCamera();
    return true;
  }
  
  /**
   * Returns true when the script is finished, including when it already was; otherwise returns
   * false.
   */
  public boolean stepCurrent (double tr)
  {
    if (Lepton.MODEL == null)
      return false;
    if (currentState == STATE_FINISHED)
      return true;
    if (currentState == STATE_WAITING_FOR_BEFORE)
    {
      // The first before script was already prepared by prepareToPlay and is only stepped. When
      // one finishes, the next is prepared and stepped in the same call with the same tr. The call
      // returns false at the first before script still running.
      boolean allDone = false;
      while (currentBeforeIdx < numBefores)
      {
        LeptonScript scr = Lepton.MODEL.scripts.get(beforeScript.elementAt(currentBeforeIdx));
        if (allDone)
        {
          scr.spawnedBy = this;
          currentBeforeRate = 1;
          if (beforeDuration.elementAt (currentBeforeIdx) >= 0)
            currentBeforeRate = scr.getDuration () / (beforeDuration.elementAt (currentBeforeIdx) + .001f);
          if (!scr.prepareToPlay ())
          {
            currentBeforeIdx++;
            continue;
          }
        }
        if (scr.stepCurrent (tr * currentBeforeRate) == false)
        {
          return false;
        }
        else
          allDone = true;
        currentBeforeIdx++;
      }
      setState (STATE_PLAYING);
      clearRunningAts();
      currentTime = 0;
      currentAtIdx = 0;
    }
    else
      currentTime += tr;
    if (TRACE_CURRENT_TIME_MODE  && ! spawned)
      postCurrentTime (scriptID, (float)currentTime);
    // hasRunningAts is cleared first; any repeated executeAt that stays running sets it again.
    if (hasRunningAts)
    {
      hasRunningAts = false;
      for (int idx=0; idx<currentAtIdx; idx++)
      {
        if (atRunning[idx])
          executeAt (idx, tr, currentTime, false);
      }
    }
    // In WAITING_FOR_TASKS no new ats are picked up; only those already running are stepped.
    if (currentState == STATE_PLAYING)
    {
      while (currentAtIdx < numAts && atT [currentAtIdx].t <= currentTime)
      {
        executeAt (currentAtIdx, 0,currentTime, false);
        currentAtIdx++;
      } 
    }
    // The comparison is strict. For example, a script whose ats all have t=0 enters PLAYING at
    // time 0 and finishes only on a later step with a positive tr.
    if (currentTime > myDuration)
    {
      if (!hasRunningAts)
      {
        setAssignments();
        setState (STATE_FINISHED);
        POST_PRECONDITIONS = TRACE_PRECONDITIONS;
        POST_SCENE_CHANGE = true;
        if (TRACE_CURRENT_TIME_MODE && ! spawned)
        {
          if (MULTI_SCRIPT)
            postCurrentTime (scriptID, -1);
          else
            postCurrentTime ("undefined", 0);
        }
        if (Lepton.ARCoreMode())
          Lepton.arcore.animationEnded();
        return true;
      }
      else
      {
        setState (STATE_WAITING_FOR_TASKS);
        Log.e(TAG, "STATE_WAITING_FOR_TASKS");
      }     
    }
    return false;
  }
  
  /**
   * Copies each variable of this script's assign table into the global variables when the script
   * finishes.
   */
  private void setAssignments ()
  {
    if (assign != null)
    {
      Enumeration<String> en = assign.keys();
      while (en.hasMoreElements())
      {
        String variable  = en.nextElement();
        String value = assign.get(variable);
        UI.setGlobalVar (variable,value,true);
      }
    }    
  }
  
  /**
   * The sid "undefined" means every script. In MULTI_SCRIPT mode, each matching script that has
   * not finished is marked FINISHED without applying its assignments, and one scene change is
   * posted if anything was stopped. Scripts spawned by an interrupted script keep running, and
   * performScript now steps them on their own.
   */
  static public void interruptScript (String sid)
  {
    boolean interrupt;
    if (Lepton.MODEL==null || Lepton.MODEL.scripts==null)
      return;
    Log.w(TAG, "Interupt script "+(sid.equals("undefined")?"All":sid)+" MULTI_SCRIPT="+MULTI_SCRIPT);
    if (MULTI_SCRIPT)
    {
      interrupt = false;
      Enumeration en = Lepton.MODEL.scripts.keys();
      while (en.hasMoreElements())
      {
        Object scrID = en.nextElement();
        LeptonScript scr = Lepton.MODEL.scripts.get(scrID);
// interrupt = invalidate script; scripts that are not running are skipped
        if ((sid.equals("undefined") || scr.scriptID.equals(sid)) && scr.currentState!=STATE_FINISHED)
        {
          interrupt = true;
          scr.setState(STATE_FINISHED);
          scr.loop = false;
          if (TRACE_CURRENT_TIME_MODE && ! scr.spawned)
            postCurrentTime (scr.scriptID, -1);
          Log.d (TAG,"***** Script "+scr.scriptID+" has been interrupted");        
        }
      }    
      if (interrupt)
      {
        POST_PRECONDITIONS = TRACE_PRECONDITIONS;
        UI.postSceneChange();
      }
    }
    else
      if (Lepton.RUNNING!=null && (sid.equals("undefined") || sid.equals(Lepton.RUNNING.scriptID)))
      {
        Log.d (TAG,"***** Interrupt Script "+Lepton.RUNNING.scriptID);        
        Lepton.RUNNING.setState(STATE_FINISHED);
        if (TRACE_CURRENT_TIME_MODE && ! Lepton.RUNNING.spawned)
          postCurrentTime ("undefined", 0);
        Lepton.RUNNING = null;
        POST_PRECONDITIONS = TRACE_PRECONDITIONS;
        UI.postSceneChange();
      }
  }
  
  static public boolean isRunning()
  {
    if (MULTI_SCRIPT)
      return runningCount() > 0;
    else
      return Lepton.RUNNING != null;
  }
  
  static public int runningCount ()
  {
    if (MULTI_SCRIPT)
      return RUNNING_COUNT;
    else
      return Lepton.RUNNING != null?1:0;
  }

  /**
   * Returns true when the script has started. A script that is already running is refused, except
   * the init script, which first interrupts every script. In single mode, the call is also refused
   * while another script runs.
   */
  static public boolean playScript (String sid, boolean snap, boolean loop)
  {
    if (Lepton.MODEL == null)
    {
      Log.d (TAG,"LeptonScript.playScript('"+sid+"') is called before model is loaded");
      return false;
    }
    if (Lepton.ARCoreMode())
      Lepton.arcore.animationStarted();
    UI.setSceneStable (false);
    LeptonScript scriptToRun = Lepton.MODEL.scripts.get(sid);
    if (scriptToRun == null)
    {
      Log.e (TAG,"***** Invalid script name "+sid);
      return false;
    }
    if (scriptToRun.currentState!=STATE_FINISHED && !scriptToRun.isInitScript)
    {
      Log.d (TAG,"LeptonScript.playScript('"+sid+"') is already running");
      return false;
    }
    lastScriptIsInit = scriptToRun.isInitScript;
    if (sid ==  null) 
      return false;
    scriptToRun.spawnedBy = null;
    try
    {
      if (lastScriptIsInit)
        interruptScript("undefined");
      
      if (Lepton.RUNNING != null && !scriptToRun.isInitScript && !MULTI_SCRIPT)
      {
        return false;
      }
      if (scriptToRun.prepareToPlay ())
      {
        if (!MULTI_SCRIPT)
          Lepton.RUNNING = scriptToRun;
        // Restarting the clock here means the first step measures elapsed time from the start, not
        // from the previous frame.
        Lepton.LAST_TIME = Lepton.getTime ();
        LeptonView.CAMERA.snapAfterChange = snap;
        scriptToRun.loop = loop;
        // The snap setting is reused only when a looping script restarts itself.
        scriptToRun.snapOnLoop = snap & loop;
        return true;
      }
      else
        Log.d (TAG,"scriptToRun.prepareToPlay()=false");
      
    }
    catch (Exception e) { e.printStackTrace (System.out); }
    return false;
  }
  
  
  /**
   * Runs once per frame. While paused, LAST_TIME is not advanced; continueScript resets it
   * instead.
   */
  static public void performScript()
  {
    Lepton.getTime();
    if (ANIMATION_PAUSED)
    {
      return;
    }
    if (MULTI_SCRIPT && RUNNING_COUNT == 0)
    {
      return;
    }
    POST_SCENE_CHANGE = false;
    POST_PRECONDITIONS = false;    
    double actualTR = Lepton.CURRENT_TIME - Lepton.LAST_TIME;
    if (LeptonRenderer.RENDERING_PAUSED)
      actualTR = 0;
    Lepton.LAST_TIME = Lepton.CURRENT_TIME;
    // A gap over 0.5 skips this frame's step, but LAST_TIME has already moved on. For example,
    // after a 0.8 gap nothing moves, and the next frame 0.016 later steps normally.
    if (actualTR > 0.5)
    {
      return;
    }
    
    if (MULTI_SCRIPT)
    {
    Enumeration en = Lepton.MODEL.scripts.keys();
    while (en.hasMoreElements())
    {
      Object scrID = en.nextElement();
      LeptonScript scr = Lepton.MODEL.scripts.get(scrID);
// a script started by an "at" or a "before" is stepped by its script while that one runs
      if (scr.currentState != STATE_FINISHED && (scr.spawnedBy == null || scr.spawnedBy.currentState == STATE_FINISHED))
        scr.performScript(actualTR);
    }
    }    
    else
    {
      if (Lepton.RUNNING!=null)
        Lepton.RUNNING.performScript(actualTR);
    }
    if (POST_SCENE_CHANGE)
      UI.postSceneChange();
    if (TRACE_PRECONDITIONS)
      if (POST_PRECONDITIONS)
        UI.passPreconditions();
  }
  
  /**
   * When the step finishes the script, a looping script is restarted through playScript. RUNNING
   * is cleared first so that single mode accepts the restart.
   */
  public void performScript(double actualTR)
  {
    Lepton.getTime();
    if (stepCurrent(actualTR))
    {
      POST_PRECONDITIONS = TRACE_PRECONDITIONS;
      POST_SCENE_CHANGE = true;

      if (loop)
      {
        Lepton.RUNNING = null;
        playScript (scriptID, snapOnLoop, true);
      }
      else
      {
        // In MULTI_SCRIPT mode, scriptDone fires only when the last running script has finished.
        if (this == Lepton.RUNNING || (MULTI_SCRIPT && RUNNING_COUNT == 0))
        {
          Log.d(TAG,"ScriptDone fired");
          UI.fireEvent ("scriptDone("+scriptID+")");
          Lepton.RUNNING = null;
        }
      }
      // While the init-script flag is up, the postponed UI calls and the renderingStarted event
      // wait until no script is running.
      if (LeptonRenderer.INIT_SCRIPT_RUNNING)
         if (isRunning())
           return;
         else
         {
           LeptonRenderer.INIT_SCRIPT_RUNNING = false;
           UI.execPostponed();
           UI.fireEvent("renderingStarted");
           Log.d(TAG,"renderingStarted event fired");
         }
    }
  }
  
  /**
   * Every variable in pre must exist in the global variables with an exactly equal string value.
   * For example, pre door=open fails when door is closed or unset. A script without pre always
   * passes.
   */
  public boolean testPreconditions()
  {
    if (pre != null)
    {
      Enumeration<String> en = pre.keys();
      while (en.hasMoreElements())
      {
        String variable  = en.nextElement();
        String value = pre.get(variable);
        String cVal  = UI.GLOBAL_VAR.get(variable);
        if (cVal       == null) return false;
        if (!value.equals(cVal )) return false;
      }
    }
    return true;
  }
  
  /**
   * The flags count as true only when they are exactly the string "true"; any other value counts
   * as false. The time t is parsed as a float.
   */
  public static void jumpToTime (String sid, String t, String cam, String play, String loop)
  {
    Log.w (TAG,"Jump To Time "+sid+" t="+t);
    LeptonScript scr = Lepton.MODEL.scripts.get(sid);
    if (scr == null) 
    {
      Log.e (TAG,"Invalid script name: "+sid);
      return;
    }
    scr.spawnedBy = null;
    double time;
    if (t.equals ("undefined"))
    {
// "undefined" means jumping to the end of the script
      time = scr.getDuration ();
    }  
    else
      time = Float.parseFloat (t);
    scr.jumpCurrent (time, cam.equals ("true"), play.equals ("true"), loop.equals("true"));
  }  

  /**
   * Jumps to the end of the script with the camera snapped and ats not handled, so the script
   * finishes at once and applies its assignments.
   */
  public static void playInstantly (String sid)
 {
    jumpToTime (sid, "undefined", "true", "false", "false");
  }  

  /**
   * Scans the init script's ats from last to first and returns the theta of the last at that names
   * a view, or 0 if no at names one.
   */
  public static float getInitScriptTheta ()
  {
    LeptonScript scr = Lepton.MODEL.scripts.get(Lepton.INIT_SCRIPT_NAME);
    for(int i = scr.atT.length - 1; i>=0; i--)
    {
      final LeptonAt at = scr.atT[i];
      if (at.view != null)
      {
        final LeptonView view = Lepton.MODEL.views.get(at.view);
        Log.d(TAG, "Init view  found theta="+view.theta);
        return  view.theta;
      }
    }
    Log.d(TAG, "Init view not found");
    return 0;    
  }

}
