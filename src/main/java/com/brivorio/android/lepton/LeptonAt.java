package com.brivorio.android.lepton;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * One timed step of a sequence, built from XML attributes or from a JSON object. The most recently
 * built instance is kept in parsedAt, so that assignment elements which follow attach to it.
 */
public class LeptonAt
	{
	private static final String TAG = "Lepton";
	public float t;				// time in seconds since start of sequence	
	public float wp;			// waypoint time to halt
	public int next;
	public LeptonSequence seqObject; // cached sequence
	public String view;			// view ID after sequence completes
	public LeptonView viewObject; // cached view
	public String script;		// script to execute after view updated
	public String sequence;		// sequence name
	public String ease;
	public String seqID;		// ID for this sequence
	public Hashtable<String,String> assign;	// storage for conditional assignment to variables
	
	public static int addedViewCount = 0;
	
	public LeptonAt( Attributes attr )
		{
		this.t = LeptonModel.getFloatValue( attr, "t", 0 );
		this.next = LeptonModel.getIntValue( attr, "next", 0 );
		this.sequence = LeptonModel.getStringValue( attr, "sequence", null);
		// Spaces in XML sequence names become underscores. The JSON constructor keeps names as
		// given.
		if ( this.sequence != null ) this.sequence = this.sequence.replace(" ","_");
		this.seqID = LeptonModel.getStringValue( attr, "id", null);
		this.wp = LeptonModel.getFloatValue( attr, "wp", 0 );
        this.view= LeptonModel.getStringValue( attr, "view", null);

		this.script= LeptonModel.getStringValue( attr, "script", null);
		this.ease = LeptonModel.getStringValue( attr, "ease", null);
        this.assign = null;
        // Later addAssign calls target this step.
        parsedAt = this;
		}

    // parses one JSON object of attributes; unknown attributes are reported to the console
    public LeptonAt( JsonReader reader) throws IOException
    {
        reader.beginObject();
        // none of the mostly optional arguments use null string, so no need to default them
        while( reader.hasNext() )
        {
            String name = reader.nextName();
            if( name.equals("t")) t = (float) reader.nextDouble();
            else if( name.equals("next")) this.next = reader.nextInt();
            else if( name.equals("sequence")) this.sequence = reader.nextString();
            else if( name.equals("ease")) this.ease = reader.nextString();
            else if( name.equals("id")) this.seqID = reader.nextString();
            else if( name.equals("wp")) this.wp = (float) reader.nextDouble();
            else if( name.equals("view"))
            {
                // inline view definition rather than by reference
                if( reader.peek() == JsonToken.BEGIN_OBJECT)
                {
                    LeptonView viewObject = new LeptonView( reader);
                    // The counter is static and shared by every parse, so inline views get
                    // process-wide unique ids: "$$$View0", "$$$View1", and so on.
                    viewObject.viewID = "$$$View" + addedViewCount++;
                    // The inline view is registered in the model so the step can refer to it by id
                    // like any named view.
                    Lepton.MODEL.views.put( viewObject.viewID, viewObject);
                    this.view = viewObject.viewID;
                }
                else this.view = reader.nextString();
            }
            else if( name.equals("script")) this.script = reader.nextString();
            else
            {
				// The unknown value is skipped, whatever its kind.
				reader.skipValue();
                UI.execute("console.error(\"addScript: invalid attribute "+ name +"\")");
            }
        }
        this.assign = null;
        parsedAt = this;
        reader.endObject();
    }

    /**
     * Requires a LeptonAt to have been built first, since parsedAt would otherwise be null.
     * Hashtable rejects null keys and values, so a missing variable or value attribute throws.
     * Assigning the same variable again replaces the earlier value.
     */
    public static void addAssign( Attributes attr)
	{
		if ( parsedAt.assign == null ) parsedAt.assign = new Hashtable<String, String>();
        String variable = LeptonModel.getStringValue( attr, "variable", null);
        String value = LeptonModel.getStringValue( attr, "value", null);
		parsedAt.assign.put( variable, value );
	}

    public static LeptonAt parsedAt;
}
