<?xml version="1.0" encoding="UTF-8"?>
<!-- Sets the query's created-only filter to true, so that it keeps the records created, not updated; a query
     without that filter is copied as it is. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:q="http://www.fentatix.com/ws/integration/query">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="q:filter[@type = 'createdOnly']/@value">
    <xsl:attribute name="value">true</xsl:attribute>
  </xsl:template>
</xsl:stylesheet>
