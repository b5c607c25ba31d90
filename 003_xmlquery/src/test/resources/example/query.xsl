<?xml version="1.0" encoding="UTF-8"?>
<!-- Example XSL of a caller: writes the SQL text of a query whose clauses are in clause order -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:strip-space elements="*"/>

    <xsl:template match="query">
        <xsl:apply-templates select="*"/>
    </xsl:template>

    <xsl:template match="select|subselect">
        <xsl:choose>
            <xsl:when test="preceding-sibling::select or preceding-sibling::subselect">, </xsl:when>
            <xsl:otherwise>SELECT </xsl:otherwise>
        </xsl:choose>
        <xsl:apply-templates/>
    </xsl:template>

    <xsl:template match="from">
        <xsl:choose>
            <xsl:when test="preceding-sibling::from">, </xsl:when>
            <xsl:otherwise> FROM </xsl:otherwise>
        </xsl:choose>
        <xsl:apply-templates/>
    </xsl:template>

    <xsl:template match="where">
        <xsl:choose>
            <xsl:when test="preceding-sibling::where"> AND </xsl:when>
            <xsl:otherwise> WHERE </xsl:otherwise>
        </xsl:choose>
        <xsl:apply-templates/>
    </xsl:template>

    <xsl:template match="in|notin">
        <xsl:value-of select="concat('(', @field)"/>
        <xsl:if test="self::notin"> not</xsl:if>
        <xsl:value-of select="concat(' in ', normalize-space(.), ')')"/>
    </xsl:template>

    <xsl:template match="groupby">
        <xsl:choose>
            <xsl:when test="preceding-sibling::groupby">, </xsl:when>
            <xsl:otherwise> GROUP BY </xsl:otherwise>
        </xsl:choose>
        <xsl:apply-templates/>
    </xsl:template>

    <xsl:template match="orderby">
        <xsl:value-of select="concat(' ORDER BY ', normalize-space(.), ' ', @direction)"/>
    </xsl:template>

    <xsl:template match="text()">
        <xsl:value-of select="normalize-space(.)"/>
    </xsl:template>
</xsl:stylesheet>
