// The script rules: labels end a run, if and goto jump, quoted arguments keep their spaces.
#rules
getChannel $one
if $one 1 matched
getNum $skipped
#matched
randomNum 3 3 $three
isChuMo $bool
toCue true 0 0 "a b c"
goto tail
#never
getNum $never
#tail
getNum $num
#wait
toCue false 0 300 waiting
getChannel $after
clearScript
#logos
toLogo
setLogoBgColor 1 2 3
addImageLogo 1001 2 /logo.png
getChannel $image
addSpriteLogo 1001 /logo.png /logo.sprite
getChannel $sprite
addG
getChannel $frames
addMusicLogo 1002
getChannel $music
#exit
gameExit
