<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the query's last-run-date filter into a filter between beginDate and endDate (ISO 8601) on the same
     field; everything else is copied. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:q="http://www.fentatix.com/ws/integration/query">
  <xsl:param name="beginDate"/>
  <xsl:param name="endDate"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="q:filter[@type = 'lastRunDate']">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:attribute name="type">between</xsl:attribute>
      <xsl:attribute name="begin" select="$beginDate"/>
      <xsl:attribute name="end" select="$endDate"/>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
