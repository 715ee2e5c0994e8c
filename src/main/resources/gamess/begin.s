// The start script: the logos, then the main menu, whose 开始游戏 runs label start.
#main
toLogo
setLogoBgColor 0 0 64
addImageLogo 1001 20 /logo.png
addSpriteLogo 1001 /logo.png /logo.sprite
addG
addMusicLogo 1002
toMenu start
#start
initGame
loadMusic /music/menu.mid
showMap
