<?xml version="1.0" encoding="UTF-8"?>
<!--
  Lists, comma-separated, the 0-based positions of the query's projections that hold a child element named
  $tagName ('key' or 'parentKey'), e.g. "0,3"; nothing when none does. Used by MergePostStep.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:q="http://www.fentatix.com/ws/integration/query">
  <xsl:output method="text"/>
  <xsl:param name="tagName"/>
  <xsl:template match="/">
    <xsl:value-of select="q:query/q:projection[q:*[local-name() = $tagName]]/count(preceding-sibling::q:projection)"
                  separator=","/>
  </xsl:template>
</xsl:stylesheet>
