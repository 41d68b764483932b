/*
 * Holds one animation keyframe at position p: position, scale, rotation, pivot, alpha, texture
 * offset and an optional material swap. It is filled from XML attributes or JSON, or built as a
 * visibility key for a sequence. z, theta, pivZ and dv are stored negated, and a texture offset
 * sets the shared Lepton.MODEL.hasDUDV flag.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Waypoint
{
	private static String TAG = "Lepton";

	public float p;
	/**
	 * The JSON constructor sets 1 position, 2 pivot, 4 rotation, 8 alpha, 0x20 swap, 0x40 texture
	 * offset and 0x100 scale.
	 */
	public int mask;
	public float x,y,z;
	public float scaleX,scaleY,scaleZ;
	public float theta,phi,psi;
	public float pivX,pivY,pivZ;
	public float alpha;
	public float du, dv;
	public String mat, swap;

	public float value[];//COLLADA animation values

	public FilterMaterial filterMaterial;

	public String wpID;
	public String targetName;
	public String valueID;
		
	public Waypoint(Attributes atts)
	{
		wpID = LeptonModel.getStringValue(atts,"id",null);
		
		p = LeptonModel.getFloatValue(atts,"wp",0);
		
		mask=LeptonModel.getIntValue(atts,"mask",0);
		
		x = LeptonModel.getFloatValue(atts,"x",0);
		y = LeptonModel.getFloatValue(atts,"y",0);
		z = -LeptonModel.getFloatValue(atts,"z",0);//z is negated
		//theta is negated
		theta = -LeptonModel.getFloatValue(atts,"theta",0);
		phi = LeptonModel.getFloatValue(atts,"phi",0);
		psi = LeptonModel.getFloatValue(atts,"psi",0);

		pivX = LeptonModel.getFloatValue(atts,"pivX",0);
		pivY = LeptonModel.getFloatValue(atts,"pivY",0);
		pivZ = -LeptonModel.getFloatValue(atts,"pivZ",0);//z is negated

		alpha = LeptonModel.getFloatValue(atts,"alpha",1);
		
		scaleX = LeptonModel.getFloatValue(atts,"scaleX",1);
		scaleY = LeptonModel.getFloatValue(atts,"scaleY",1);
		scaleZ = LeptonModel.getFloatValue(atts,"scaleZ",1);

		du = LeptonModel.getFloatValue(atts,"du",0);
		dv = LeptonModel.getFloatValue(atts,"dv",0);
		//dv is negated
		dv = -dv;

		if(du != 0 || dv != 0)
		{
			Lepton.MODEL.hasDUDV = 1;
		}

		mat = LeptonModel.getStringValue(atts,"mat",null);
		swap = LeptonModel.getStringValue(atts,"swap",null);

		filterMaterial = null;

		// value takes up to four numbers, padding with 0; e.g. "1 0.5" gives [1, 0.5, 0, 0].
		if(Lepton.MODEL.COLLADA && mask == 128)
		{
			targetName = LeptonModel.getStringValue(atts,"target",null);
			valueID = LeptonModel.getStringValue(atts,"valueID",null);
			String valueTxt = LeptonModel.getStringValue(atts,"value",null);

			String valueStr[] = valueTxt.split(" ");
			value = new float[4];
			for(int i = 0; i < 4; ++i)
			{
				if(i < valueStr.length)
				{
					value[i] = Float.parseFloat(valueStr[i]);
				}
				else
				{
					value[i] = 0;
				}
			}
		}
	}

	/**
	 * vis goes in value[0]; the other entries keep the default 0.
	 */
	public Waypoint(LeptonSequence lSeq,float p,float vis)
	{
		wpID = "";
		this.mask = 128;
		this.p=p;
		value = new float[4];
		value[0] = vis;
		targetName = lSeq.targetName;
		valueID = lSeq.valueID;
	}
	public Waypoint(JSONObject wp)
	{
		wpID = (String)wp.opt("id");
		if(wpID == null)
			wpID = "";
		this.p=(float)wp.optDouble("wp",0);
		mask=0;

		// optDouble without a fallback gives NaN for a missing key, so each present field sets its
		// group's bit and a missing one takes 0, or 1 for scale and alpha.
		x=(float)wp.optDouble("x");
		if(!Double.isNaN(x))
			mask|=1;
		else
			x=0;
		y=(float)wp.optDouble("y");
		if(!Double.isNaN(y))
			mask|=1;
		else
			y=0;
		// Negating NaN leaves NaN, so the presence test still works.
		z=-(float)wp.optDouble("z");//z is negated
		if(!Double.isNaN(z))
			mask|=1;
		else
			z=0;
		
		scaleX=(float)wp.optDouble("scaleX");
		if(!Double.isNaN(scaleX))
			mask|=0x100;
		else
			scaleX=1f;
		scaleY=(float)wp.optDouble("scaleY");
		if(!Double.isNaN(scaleY))
			mask|=0x100;
		else
			scaleY=1f;
		scaleZ=(float)wp.optDouble("scaleZ");
		if(!Double.isNaN(scaleZ))
			mask|=0x100;
		else
			scaleZ=1f;
		
		//theta is negated
		theta=-(float)wp.optDouble("theta");
		if(!Double.isNaN(theta))
			mask|=4;
		else
			theta=0;
		phi=(float)wp.optDouble("phi");
		if(!Double.isNaN(phi))
			mask|=4;
		else
			phi=0;
		psi=(float)wp.optDouble("psi");
		if(!Double.isNaN(psi))
			mask|=4;
		else
			psi=0;
		
		pivX=(float)wp.optDouble("pivX");
		if(!Double.isNaN(pivX))
			mask|=2;
		else
			pivX=0;
		pivY=(float)wp.optDouble("pivY");
		if(!Double.isNaN(pivY))
			mask|=2;
		else
			pivY=0;
		pivZ=(float)wp.optDouble("pivZ");
		if(!Double.isNaN(pivZ))
		{
			pivZ=-pivZ;//z is negated
			mask|=2;
		}
		else
			pivZ=0;

		alpha=(float)wp.optDouble("alpha");
		if(!Double.isNaN(alpha))
			mask|=8;
		else
			alpha=1f;

		du=(float)wp.optDouble("du");
		if(!Double.isNaN(du))
			mask|=0x40;
		else
			du=0;

		//dv is negated
		dv=-(float)wp.optDouble("dv");
		if(!Double.isNaN(dv))
			mask|=0x40;
		else
			dv=0;

		// Only the first key with du or dv switches the shared flag and reloads shaders.
		if(((mask & 0x40) != 0) && Lepton.MODEL.hasDUDV == 0)
		{
			Lepton.MODEL.hasDUDV = 1;
			Log.w(TAG, "dU/dV in waypoint, Reload shader");
			Shaders.loadProperProgram();
		}

		mat = (String)wp.opt("mat");
		swap = (String)wp.opt("swap");
		// The swap bit needs both names.
		if(mat != null && swap != null)
		{
			mask|=0x20;
		}
	}
}
