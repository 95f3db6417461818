/*
 * Backs a two-column JTable. The names are fixed at construction, and the values are kept in a
 * parallel array of the same length, indexed by row, each starting as an empty string.
 */
package com.calrazo.posi;

import javax.swing.table.AbstractTableModel;

/**
 * Table of property names and their values, as DetailPanel shows them. The value column is
 * editable and starts empty.
 */
class PropertyTableModel extends AbstractTableModel
{
	private String[] m_astrNames;
	private String[] m_astrValues;

	public PropertyTableModel(String[] _astrNames)
	{
		// A null array gives a table with no rows instead of failing on its length.
		if(_astrNames == null)
		{
			_astrNames = new String[0];
		}
		m_astrNames = _astrNames;
		m_astrValues = new String[_astrNames.length];
		for(int n = 0; n < m_astrValues.length; n++)
		{
			m_astrValues[n] = "";
		}
	}

	public int getRowCount()
	{
		return m_astrNames.length;
	}

	public int getColumnCount()
	{
		return 2;
	}

	public String getColumnName(int _iColumn)
	{
		return (_iColumn == 0) ? "Property" : "Value";
	}

	public Object getValueAt(int _iRow, int _iColumn)
	{
		return (_iColumn == 0) ? m_astrNames[_iRow] : m_astrValues[_iRow];
	}

	/**
	 * Only the value column can be edited; the names stay as given.
	 */
	public boolean isCellEditable(int _iRow, int _iColumn)
	{
		return _iColumn == 1;
	}

	public void setValueAt(Object _oValue, int _iRow, int _iColumn)
	{
		m_astrValues[_iRow] = (String)_oValue;
		// Notifies the table so the edited cell is redrawn.
		fireTableCellUpdated(_iRow, _iColumn);
	}
}
