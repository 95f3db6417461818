<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows a TPOS3 reply as HTML: its mtid and a table of each element of MESSAGE with its value. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <html>
      <body>
        <h3><xsl:value-of select="//MESSAGE/@mtid"/></h3>
        <table border="1">
          <xsl:for-each select="//MESSAGE/*">
            <tr>
              <td><xsl:value-of select="name()"/></td>
              <td><xsl:value-of select="."/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
