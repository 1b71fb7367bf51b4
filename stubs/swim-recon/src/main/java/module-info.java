/**
 * Stand-in for the host platform's Recon module: writes values as Recon text and parses them back.
 */
module swim.recon {
  requires transitive swim.structure;
  exports swim.recon;
}
