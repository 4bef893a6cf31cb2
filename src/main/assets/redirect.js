// Opens the block page that was written next to this file.
window.location.replace("block.html");
