<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a query into a count query: the entity and the filters are kept, the projections are replaced by one that
     counts entityName, and the answer's CSV form takes csvdelimiter and csvheader. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:q="http://www.fentatix.com/ws/integration/query" exclude-result-prefixes="q">
  <xsl:strip-space elements="q:query"/>
  <xsl:output indent="yes"/>
  <xsl:param name="csvdelimiter"/>
  <xsl:param name="csvheader"/>
  <xsl:param name="entityName"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="q:query">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:attribute name="csvdelimiter" select="$csvdelimiter"/>
      <xsl:attribute name="csvheader" select="$csvheader"/>
      <projection xmlns="http://www.fentatix.com/ws/integration/query" field="{$entityName}" function="count"/>
      <xsl:apply-templates select="node() except q:projection"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
