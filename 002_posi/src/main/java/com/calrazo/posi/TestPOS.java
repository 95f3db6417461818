package com.calrazo.posi;

import java.awt.Dimension;
import java.awt.Toolkit;

/**
 * Starts the test POS: opens TestPOSFrame on the property file named by the first argument
 * (TestPOS.properties when none), centred on the screen.
 */
public class TestPOS
{
	public TestPOS(String _strFileName)
	{
		TestPOSFrame oFrame = new TestPOSFrame(_strFileName);
		oFrame.validate();

		// center the window
		Dimension oScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension oFrameSize = oFrame.getSize();
		if(oFrameSize.height > oScreenSize.height)
		{
			oFrameSize.height = oScreenSize.height;
		}
		if(oFrameSize.width > oScreenSize.width)
		{
			oFrameSize.width = oScreenSize.width;
		}
		oFrame.setLocation((oScreenSize.width - oFrameSize.width) / 2, (oScreenSize.height - oFrameSize.height) / 2);
		oFrame.setVisible(true);
	}


	//////////////////////////////////////////////////////////////////
	// Main method
	//////////////////////////////////////////////////////////////////
	public static void main(String[] args)
	{
		String strFileName = "TestPOS.properties";
		if(args.length > 0)
		{
			strFileName = args[0];
		}
		new TestPOS(strFileName);
	}
}
